/*
 * Describes one location by id, code, display name, country and flag emoji.
 */
package com.galvinor.vpn.api

data class BootstrapLocation(
    val id: String,
    val code: String,
    val name: String,
    val country: String,
    val flag_emoji: String,
)
