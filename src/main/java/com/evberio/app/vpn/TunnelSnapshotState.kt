/*
 * Immutable tunnel state that is shared with JavaScript. Its defaults describe an idle tunnel with
 * unknown permission, and it can be copied into a React Native map.
 */
package com.evberio.app.vpn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

internal data class TunnelSnapshotState(
    val status: String = "idle",
    val activeRegionId: String? = null,
    val lastError: String? = null,
    val connectedAt: String? = null,
    val permissionStatus: String = "unknown",
) {
  /**
   * Builds a new map on each call. Null fields are stored as null, so JavaScript always receives
   * all five keys.
   */
  fun toWritableMap(): WritableMap =
      Arguments.createMap().apply {
        putString("status", status)
        putString("activeRegionId", activeRegionId)
        putString("lastError", lastError)
        putString("connectedAt", connectedAt)
        putString("permissionStatus", permissionStatus)
      }
}
