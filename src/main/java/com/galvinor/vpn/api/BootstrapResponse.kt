/*
 * Gathers the user, optional subscription, locations, gateway and network settings, and minimum
 * client versions.
 */
package com.galvinor.vpn.api

/**
 * When the constructor is called without mtu, it takes TunnelSessionResponse.DEFAULT_MTU.
 */
data class BootstrapResponse(
    val user: BootstrapUser,
    val subscription: BootstrapSubscription?,
    val locations: List<BootstrapLocation>,
    val tunnel_gateway_endpoint: String,
    val dns: String,
    val mtu: Int = TunnelSessionResponse.DEFAULT_MTU,
    val min_android_version: String,
    val min_windows_version: String,
)
