package com.galvinor.vpn.tunnel

/**
 * Result of testing that the in-tunnel data path works: DNS, HTTPS and the
 * public IP seen through the tunnel.
 */
data class TunnelHealth(
    val dnsOk: Boolean,
    val httpsOk: Boolean,
    val publicIp: String?,
    val reason: String?,
) {
    /**
     * Healthy needs DNS, HTTPS and a non-blank public IP; reason is ignored.
     */
    val isHealthy: Boolean
        get() = dnsOk && httpsOk && !publicIp.isNullOrBlank()
}
