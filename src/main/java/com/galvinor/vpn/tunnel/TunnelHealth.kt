package com.galvinor.vpn.tunnel

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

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

    companion object {
        /** A public HTTPS service that answers with the caller's address as plain text. */
        const val DEFAULT_CHECK_URL = "https://api.ipify.org"

        /** Checks one URL: its host resolves, a GET answers, and its trimmed body is the public IP. */
        fun check(url: String): TunnelHealth {
            val target = URL(url)
            try {
                InetAddress.getByName(target.host)
            } catch (_: IOException) {
                return TunnelHealth(false, false, null, "DNS lookup of ${target.host} failed")
            }
            val connection = target.openConnection() as HttpURLConnection
            return try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                val publicIp = connection.inputStream.bufferedReader().use { it.readText().trim() }
                TunnelHealth(true, true, publicIp, if (publicIp.isBlank()) "No public IP in the answer" else null)
            } catch (error: IOException) {
                TunnelHealth(true, false, null, "HTTPS check failed: ${error.message}")
            } finally {
                connection.disconnect()
            }
        }
    }
}
