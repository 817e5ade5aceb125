/*
 * Registers the tunnel's native module with React Native, building one EvbeRioTunnelModule for the
 * React context it is given.
 */
package com.evberio.app.vpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands the "EvbeRioTunnel" module to React Native. The tunnel has no views of its own.
 */
class EvbeRioTunnelPackage : ReactPackage {
  /**
   * Makes a fresh module on each call, bound to the context passed in; the test relies on getting
   * exactly one.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(EvbeRioTunnelModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
