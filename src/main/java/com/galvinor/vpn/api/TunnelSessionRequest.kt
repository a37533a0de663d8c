/*
 * Tunnel session request fields; platform defaults to "android", others required.
 */
package com.galvinor.vpn.api

data class TunnelSessionRequest(
    val device_id: String,
    val location_id: String,
    val platform: String = "android",
    val app_version: String
)
