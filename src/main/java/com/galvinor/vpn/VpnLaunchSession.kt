/*
 * Carries the gateway, token, device, addressing, DNS and MTU settings for starting a tunnel.
 */
package com.galvinor.vpn

data class VpnLaunchSession(
    val gatewayEndpoint: String,
    val tunnelToken: String,
    val deviceId: String,
    val assignedIp: String,
    val dns: String,
    val mtu: Int,
    val allowDebugRawSocket: Boolean,
)
