/*
 * Robolectric tests drive the app through its real entry points: the launcher intent,
 * MainActivity, and the tunnel module taken from the application's own package list. The module
 * reaches JS only through a fake emitter, which collects each tunnelStateChanged payload in
 * events, and through promises that settle records as a method name followed by its arguments.
 * ShadowVpnService's prepare result decides whether consent is needed. A foreground activity gives
 * the consent dialog somewhere to start, and a Robolectric-built EvbeRioService takes the place of
 * the service the system would start.
 */
package com.evberio.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import com.evberio.app.vpn.EvbeRioService
import com.evberio.app.vpn.EvbeRioTunnelModule
import com.evberio.app.vpn.EvbeRioTunnelPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.lang.reflect.Proxy
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService.setPrepareResult
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class EvbeRioAppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Every payload emitted, in order; last() reads the newest, so each assertion sees the state
   * after the latest change.
   */
  private val events = mutableListOf<JavaOnlyMap>()
  /**
   * Fails the test if the module emits under any other event name.
   */
  private val emitter = RCTDeviceEventEmitter { name, data ->
    assertEquals("tunnelStateChanged", name)
    events.add(data as JavaOnlyMap)
  }
  /**
   * getJSModule hands back the emitter for whatever interface is asked, so the module's emissions
   * land in events instead of a JS runtime.
   */
  private val context =
      object : BridgeReactContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>) = emitter as T
      }

  // The module as the app's ReactNativeHost hands it to React Native.
  private val module =
      app.reactNativeHost.reactInstanceManager.packages.filterIsInstance<EvbeRioTunnelPackage>().single()
          .createNativeModules(context).single() as EvbeRioTunnelModule
  /**
   * Only built here, not created: tests call create() when the tunnel needs a running service.
   */
  private val service = Robolectric.buildService(EvbeRioService::class.java)

  @After
  fun destroyService() {
    // GoBackend keeps its VpnService in a static future that only onDestroy clears.
    service.destroy()
  }

  @Test
  fun launcherStartsMainBehindTheSplashScreen() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The manifest's launcher entry must point at MainActivity.
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

    assertEquals(app, activity.application)
    // The installed splash screen hands the activity on to its post-splash theme.
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    // The first child of the content view is the React root, and its module name is the JS entry
    // that runs.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", root.jsModuleName)
    // From API 31 on, back runs the default and finishes.
    activity.invokeDefaultOnBackPressed()
    assertEquals(true, activity.isFinishing)
  }

  @Test
  fun backUpToApi30MovesTheTaskAwayInsteadOfFinishing() {
    // Robolectric restores SDK_INT after each test.
    setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.invokeDefaultOnBackPressed()
    // Read after a single back press: the task has gone to the back while the activity stays
    // alive.
    assertEquals(listOf(true, false), listOf(shadowOf(activity).isTaskMovedToBack, activity.isFinishing))
  }

  @Test
  fun prepareResolvesAtOnceOrWithTheConsentDialogsAnswer() {
    // A null prepare result means consent is already held, so prepare resolves true at once
    // without starting an activity.
    setPrepareResult(null)
    assertEquals(listOf("resolve", true), settle(module::prepare))
    assertEquals("granted", last("permissionStatus"))

    // A non-null intent means the system must ask, so prepare launches it for a result and keeps
    // the promise open.
    setPrepareResult(Intent())
    val activity = foregroundActivity()
    // settle returns a live list, so answer stays empty until onActivityResult settles the
    // promise.
    val answer = settle(module::prepare)
    assertEquals(4157, shadowOf(activity).nextStartedActivityForResult.requestCode)
    assertEquals("required", last("permissionStatus"))
    context.onActivityResult(activity, 4157, Activity.RESULT_OK, null)
    assertEquals(listOf("resolve", true), answer)
    assertEquals("granted", last("permissionStatus"))
  }

  @Test
  fun prepareRejectsWithoutAnActivityOrWhileARequestIsPending() {
    setPrepareResult(Intent())
    // No activity has been resumed on this context yet, so there is nowhere to launch the consent
    // intent from.
    assertEquals("E_NO_ACTIVITY", settle(module::prepare)[1])

    val activity = foregroundActivity()
    val first = settle(module::prepare)
    // The first request's promise is still open, so a second prepare is turned away instead of
    // replacing it.
    assertEquals("E_PERMISSION_PENDING", settle(module::prepare)[1])
    // Another screen's result is not the consent dialog's.
    context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
    // Only request code 4157 settles the request, and a cancel resolves with false rather than
    // rejecting.
    context.onActivityResult(activity, 4157, Activity.RESULT_CANCELED, null)
    assertEquals(listOf("resolve", false), first)
    assertEquals("denied", last("permissionStatus"))
  }

  @Test
  fun connectBringsTheTunnelUpInTheServiceThatTheSystemStarted() {
    setPrepareResult(null)
    // create() runs onCreate and takes the place of the system start that GoBackend waits for.
    service.create()
    assertEquals(listOf("resolve", null), connect())

    // GoBackend reports UP through the tunnel before connect records its own result.
    assertEquals(listOf("connecting", "connected", "connected"), events.map { it.getString("status") })
    assertEquals("eu-west", last("activeRegionId"))
    // Throws unless connectedAt parses as an ISO-8601 instant, which is the whole check.
    Instant.parse(last("connectedAt"))
  }

  @Test
  fun connectRejectsLostPermissionAMalformedConfigAndABackendThatCannotStart() {
    setPrepareResult(Intent())
    // With consent revoked, connect rejects before the config is used and reports required again.
    assertEquals("E_PERMISSION_REQUIRED", connect()[1])
    assertEquals("required", last("permissionStatus"))

    setPrepareResult(null)
    // A key that does not parse fails before any backend start is tried.
    assertEquals("E_BAD_CONFIG", connect("[Interface]\nPrivateKey = x")[1])
    // Nothing started the VPN service, so GoBackend gives up waiting for it.
    assertEquals("E_WIREGUARD_START", connect()[1])
    assertEquals("WireGuard backend failed to start on Android.", last("lastError"))
  }

  @Test
  fun disconnectReturnsToTheDefaultsThatGetSnapshotReads() {
    setPrepareResult(null)
    service.create()
    connect()

    assertEquals(listOf("resolve", null), settle(module::disconnect))
    // disconnect stops the service from inside it, through stopSelf.
    assertEquals(true, shadowOf(service.get()).isStoppedBySelf)
    val snapshot = settle(module::getSnapshot)[1] as JavaOnlyMap
    // getSnapshot resolves with the same state that the last event carried.
    assertEquals(events.last(), snapshot)
    val defaults = listOf("status" to "idle", "activeRegionId" to null, "lastError" to null, "connectedAt" to null)
    // Only permissionStatus keeps its value after disconnect; every other field goes back to its
    // default.
    assertEquals((defaults + ("permissionStatus" to "granted")).toMap(), snapshot.toHashMap())
  }

  /**
   * Uses the eu-west region and a valid CONFIG by default, so each test passes only what it
   * changes.
   */
  private fun connect(config: String = CONFIG) = settle { module.connect("eu-west", config, it) }

  /**
   * onHostResume makes the new activity the context's current activity, which prepare needs to
   * launch the consent dialog.
   */
  private fun foregroundActivity() =
      Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  /**
   * Throws NoSuchElementException if nothing has been emitted yet.
   */
  private fun last(key: String) = events.last().getString(key)

  /** How the JS promise handed to a job settles: the method's name, then its arguments. */
  private fun settle(job: (Promise) -> Unit) =
      mutableListOf<Any?>().also { call ->
        job(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
          call.addAll(listOf(method.name) + args.orEmpty())
        } as Promise)
      }

  private companion object {
    // Keys made for these tests alone.
    const val CONFIG =
        """
        [Interface]
        PrivateKey = UdzWm1xigfC7j9IRwsUAO27TDzIPMhGVo6EElfhKZ0c=
        Address = 10.8.0.2/32
        [Peer]
        PublicKey = mMYgx1HTfYRD0sFQ7HiRRIWZWjwdhVf1yaUIkd1t3+I=
        AllowedIPs = 0.0.0.0/0
        """
  }
}
