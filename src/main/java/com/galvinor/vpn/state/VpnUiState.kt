package com.galvinor.vpn.state

/**
 * Connected carries the public IP; the no-internet state carries a reason instead.
 */
sealed interface VpnUiState {
    data object SubscriptionRequired : VpnUiState
    data object Disconnected : VpnUiState
    data object PermissionNeeded : VpnUiState
    data object Connecting : VpnUiState
    data class Connected(val publicIp: String) : VpnUiState
    // Tunnel is up but traffic isn't actually flowing.
    data class ConnectedButNoInternet(val reason: String) : VpnUiState
}
