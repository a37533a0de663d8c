/*
 * Auth state: signed out, or signed in holding its login response.
 */
package com.galvinor.vpn.state

import com.galvinor.vpn.api.LoginResponse

sealed interface AuthSessionState {
    data object SignedOut : AuthSessionState
    data class SignedIn(val login: LoginResponse) : AuthSessionState
}
