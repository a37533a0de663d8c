/*
 * Tunnel session details from the server; mtu falls back to DEFAULT_MTU when a caller omits it.
 */
package com.galvinor.vpn.api

data class TunnelSessionResponse(
    val session_id: String,
    val gateway_endpoint: String,
    val assigned_ip: String,
    val dns: String,
    val mtu: Int = DEFAULT_MTU,
    val expires_at: String,
    val tunnel_token: String
) {
    companion object {
        const val DEFAULT_MTU = 1280
    }
}
