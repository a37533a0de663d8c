/*
 * Pairs a login response with the session token obtained alongside it.
 */
package com.galvinor.vpn.api

data class LoginSession(
    val response: LoginResponse,
    val sessionToken: String
)
