/*
 * Bridges JavaScript to one WireGuard tunnel: it requests Android VPN consent, starts and stops
 * the tunnel through the Go backend, and publishes tunnel state. Every change goes through
 * updateSnapshot, which replaces the single stored TunnelSnapshotState and emits it as a
 * "tunnelStateChanged" event, so getSnapshot and listeners see the same value. The consent
 * dialog's outcome returns through onActivityResult, which settles the promise that prepare
 * stored. The backend also reports transitions through ManagedTunnel.onStateChange, alongside the
 * updates that connect and disconnect make themselves.
 */
package com.evberio.app.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.time.Instant

class EvbeRioTunnelModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  private val appContext = reactContext
  private val backend = GoBackend(reactContext)
  private val tunnel = ManagedTunnel()
  /**
   * Promise of a prepare call waiting on the consent dialog. At most one is held, and
   * onActivityResult clears it.
   */
  private var permissionPromise: Promise? = null
  /**
   * Replaced, never mutated, and assigned only in updateSnapshot, so every change is also emitted.
   */
  private var snapshot = TunnelSnapshotState()

  /**
   * Without this registration, the consent dialog's result would never reach onActivityResult.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = "EvbeRioTunnel"

  /**
   * Left empty because events are emitted whether or not JavaScript listeners exist.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun prepare(promise: Promise) {
    // Null means consent is already held; otherwise the returned Intent opens the system consent
    // dialog.
    val intent = VpnService.prepare(appContext)
    if (intent == null) {
      updateSnapshot(snapshot.copy(permissionStatus = "granted"))
      promise.resolve(true)
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No foreground activity is available to request VPN permission.")
      return
    }

    // Rejects the second caller instead of overwriting the stored promise, which would leave the
    // first one unsettled forever.
    if (permissionPromise != null) {
      promise.reject("E_PERMISSION_PENDING", "VPN permission request already in progress.")
      return
    }

    permissionPromise = promise
    updateSnapshot(snapshot.copy(permissionStatus = "required"))
    // The promise settles in onActivityResult with true or false; denial is not a rejection.
    activity.startActivityForResult(intent, PREPARE_VPN_REQUEST_CODE)
  }

  @ReactMethod
  fun connect(regionId: String, config: String, promise: Promise) {
    // Rechecks consent itself instead of trusting an earlier prepare, and records the region with
    // the error before rejecting.
    if (VpnService.prepare(appContext) != null) {
      updateSnapshot(
          snapshot.copy(
              status = "error",
              activeRegionId = regionId,
              lastError = "VPN permission is required before the tunnel can start.",
              connectedAt = null,
              permissionStatus = "required",
          ),
      )
      promise.reject("E_PERMISSION_REQUIRED", "VPN permission is required before the tunnel can start.")
      return
    }

    // Any parse exception becomes null, so every malformed config takes the single E_BAD_CONFIG
    // path below.
    val parsedConfig =
        try {
          Config.parse(ByteArrayInputStream(config.toByteArray()))
        } catch (error: Exception) {
          null
        }

    if (parsedConfig == null) {
      updateSnapshot(snapshot.copy(status = "error", activeRegionId = regionId, lastError = "Tunnel config is malformed.", connectedAt = null, permissionStatus = "granted"))
      promise.reject("E_BAD_CONFIG", "Tunnel config is malformed.")
      return
    }

    // Emits "connecting" before calling the backend, so listeners see the transition.
    updateSnapshot(snapshot.copy(status = "connecting", activeRegionId = regionId, lastError = null, connectedAt = null, permissionStatus = "granted"))

    try {
      backend.setState(tunnel, Tunnel.State.UP, parsedConfig)
      // connectedAt is an ISO-8601 UTC string. If onStateChange already ran for UP, its timestamp
      // is overwritten here.
      updateSnapshot(
          snapshot.copy(
              status = "connected",
              activeRegionId = regionId,
              lastError = null,
              connectedAt = Instant.now().toString(),
              permissionStatus = "granted",
          ),
      )
      promise.resolve(null)
    } catch (error: Exception) {
      // Reduces the backend's own message to one of three fixed texts.
      val message = describeStartFailure(error)
      updateSnapshot(snapshot.copy(status = "error", activeRegionId = regionId, lastError = message, connectedAt = null, permissionStatus = "granted"))
      promise.reject("E_WIREGUARD_START", message, error)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    try {
      backend.setState(tunnel, Tunnel.State.DOWN, null)
      // Resets status to "idle" and clears region, error and timestamp, keeping only the
      // permission status.
      updateSnapshot(TunnelSnapshotState(permissionStatus = snapshot.permissionStatus))
      promise.resolve(null)
    } catch (error: Exception) {
      val message = error.message ?: "WireGuard backend failed to stop."
      // Keeps activeRegionId, so the failed stop still names its region.
      updateSnapshot(snapshot.copy(status = "error", lastError = message))
      promise.reject("E_WIREGUARD_STOP", message, error)
    }
  }

  @ReactMethod
  fun getSnapshot(promise: Promise) {
    promise.resolve(snapshot.toWritableMap())
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes are ignored.
    if (requestCode != PREPARE_VPN_REQUEST_CODE) {
      return
    }

    // Any result other than RESULT_OK, including cancelling the dialog, counts as denied. The
    // tunnel status is left unchanged either way.
    val granted = resultCode == Activity.RESULT_OK
    updateSnapshot(
        snapshot.copy(
            permissionStatus = if (granted) "granted" else "denied",
            lastError = if (granted) null else "VPN permission request was denied.",
        ),
    )

    // Does nothing if no prepare is pending, though the snapshot above is still updated and
    // emitted.
    permissionPromise?.resolve(granted)
    permissionPromise = null
  }

  override fun onNewIntent(intent: Intent?) = Unit

  /**
   * Emits even when the new snapshot equals the old one.
   */
  private fun updateSnapshot(nextSnapshot: TunnelSnapshotState) {
    snapshot = nextSnapshot
    appContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(TUNNEL_STATE_CHANGED_EVENT, snapshot.toWritableMap())
  }

  /**
   * Order matters: a message containing both "permission" and "key" maps to the permission text. A
   * null message becomes empty and falls through to the generic text.
   */
  private fun describeStartFailure(error: Exception): String {
    val message = error.message.orEmpty()
    return when {
      message.contains("permission", ignoreCase = true) ->
        "VPN permission is required before the tunnel can start."

      message.contains("key", ignoreCase = true) || message.contains("config", ignoreCase = true) ->
        "WireGuard rejected the tunnel config returned by the server."

      else -> "WireGuard backend failed to start on Android."
    }
  }

  /**
   * Tunnel handed to every backend setState call; the backend reports transitions through
   * onStateChange.
   */
  private inner class ManagedTunnel : Tunnel {
    override fun getName(): String = "evberio"

    override fun onStateChange(newState: Tunnel.State) {
      val status =
          when (newState) {
            Tunnel.State.UP -> "connected"
            Tunnel.State.TOGGLE -> "connecting"
            Tunnel.State.DOWN -> "idle"
          }

      // UP keeps an existing connectedAt, so a repeated UP does not restart the clock. DOWN clears
      // lastError and connectedAt. TOGGLE clears connectedAt but keeps lastError. activeRegionId
      // is never touched here.
      updateSnapshot(
          snapshot.copy(
              status = status,
              lastError = if (newState == Tunnel.State.DOWN) null else snapshot.lastError,
              connectedAt = if (newState == Tunnel.State.UP) snapshot.connectedAt ?: Instant.now().toString() else null,
          ),
      )
    }
  }

  private companion object {
    /**
     * Matched in onActivityResult to recognise the consent dialog's result.
     */
    const val PREPARE_VPN_REQUEST_CODE = 4157
    const val TUNNEL_STATE_CHANGED_EVENT = "tunnelStateChanged"
  }
}
