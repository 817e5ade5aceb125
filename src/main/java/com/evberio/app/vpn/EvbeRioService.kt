/*
 * Subclasses the WireGuard Go backend's VPN service without overriding anything.
 */
package com.evberio.app.vpn

import com.wireguard.android.backend.GoBackend

class EvbeRioService : GoBackend.VpnService()
