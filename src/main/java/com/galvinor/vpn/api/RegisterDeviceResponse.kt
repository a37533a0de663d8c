/*
 * Holds the device identifier returned by a device registration.
 */
package com.galvinor.vpn.api

data class RegisterDeviceResponse(
    val device_id: String
)
