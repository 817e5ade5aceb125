/*
 * Sets up the app process as a React Native host. The package list decides which native modules JS
 * can call, and onCreate prepares native loading before any React host is built from
 * reactNativeHost.
 */
package com.evberio.app

import android.app.Application
import com.evberio.app.vpn.EvbeRioTunnelPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // React Native calls each package's createNativeModules; without EvbeRioTunnelPackage here
        // JS would have no tunnel module, and the test finds that module through this list.
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), EvbeRioTunnelPackage())

        // The bundled JS runs; there is no Metro server here.
        override fun getUseDeveloperSupport() = false

        // MainActivity's delegate runs the new architecture too.
        override val isNewArchEnabled = true
      }

  /**
   * Built from reactNativeHost, so it shares that host's packages and new-architecture setting.
   */
  override val reactHost get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be set up before load(), which switches on the new architecture and loads its
    // native code.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
  }
}
