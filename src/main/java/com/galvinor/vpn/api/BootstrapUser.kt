/*
 * Holds a user record with identifier, email and role strings.
 */
package com.galvinor.vpn.api

data class BootstrapUser(
    val id: String,
    val email: String,
    val role: String
)
