// Stand-ins for what Robolectric has no device or native library for. React Native's loader has no
// .so files to unpack or load, and its native maps become Java maps that keep what is put in them.
// The Android TUN device is the read end of a real pipe, whose descriptor number detachFd gives up.
package com.evberio.app.stubs

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun initSoSources(context: Context, flags: Int) = Unit

    @JvmStatic @Implementation fun loadLibrary(shortName: String) = true
  }
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap() = JavaOnlyMap()
  }
}

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
  /**
   * Unlike Android's detachFd, this keeps the descriptor owned, so closing the object still closes
   * it.
   */
  @Implementation fun detachFd() = getFd()
}
