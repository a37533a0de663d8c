/*
 * Device registration fields; platform is "android" unless passed explicitly.
 */
package com.galvinor.vpn.api

data class RegisterDeviceRequest(
    val platform: String = "android",
    val install_id: String,
    val device_name: String,
    val app_version: String
)
