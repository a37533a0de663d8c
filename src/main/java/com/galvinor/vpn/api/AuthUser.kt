/*
 * Holds a user's id, email address and role as plain strings.
 */
package com.galvinor.vpn.api

data class AuthUser(
    val id: String,
    val email: String,
    val role: String,
)
