/*
 * Carries a single user field of type AuthUser from login.
 */
package com.galvinor.vpn.api

data class LoginResponse(
    val user: AuthUser
)
