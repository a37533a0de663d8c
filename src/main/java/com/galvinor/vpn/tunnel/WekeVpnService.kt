/*
 * Runs a VPN service that, on each start command, reads gateway and tunnel settings from the
 * intent, tears down any earlier tunnel and builds a new one on a background starter thread. A
 * generation counter guarded by lifecycleLock ties each start attempt to the stops around it.
 * stopTunnel bumps the counter, and the starter thread checks it after each slow step, releasing
 * whatever it built if its value is stale. A current attempt connects, establishes an interface
 * with one /32 address and a default route, then hands the descriptor to the connection's worker
 * threads.
 */
package com.galvinor.vpn.tunnel

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.galvinor.vpn.BuildConfig
import java.io.IOException

class WekeVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tunnelClient: WekeTunnelClient? = null
    private var tunnelConnection: WekeTunnelClient.WekeTunnelConnection? = null
    private var tunnelThreads: List<Thread> = emptyList()
    private var starterThread: Thread? = null
    private val lifecycleLock = Any()
    /**
     * Bumped by every stopTunnel and only touched under lifecycleLock. A start attempt holding an
     * older value must discard its work rather than publish it.
     */
    private var lifecycleGeneration = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = buildTunnelConfig(intent)
        // A null intent, a missing required extra or an endpoint that fails to parse all give
        // null, so the service stops without asking to be restarted.
        if (config == null) {
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }
        val assignedIp = intent.nonBlankStringExtra(EXTRA_ASSIGNED_IP, DEFAULT_ASSIGNED_IP)
        val dns = intent.firstDnsServerExtra()
        val mtu = intent.mtuExtra()

        // The stop bumps the generation before it is read, so a starter thread left over from an
        // earlier command sees a stale value and cleans up instead of publishing its tunnel.
        stopTunnel()
        val generation = currentGeneration()
        starterThread = Thread {
            startTunnel(generation, config, assignedIp, dns, mtu, startId)
        }.apply {
            name = "WekeTunnelStarter"
            start()
        }
        // When the system recreates a sticky service it passes a null intent, which
        // buildTunnelConfig turns into an immediate stop.
        return Service.START_STICKY
    }

    private fun startTunnel(
        generation: Int,
        config: TunnelConfig,
        assignedIp: String,
        dns: String,
        mtu: Int,
        startId: Int,
    ) {
        val client = WekeTunnelClient(
            endpoint = config.endpoint,
            token = config.token,
            deviceId = config.deviceId,
            protectSocket = { socket -> protect(socket) },
        )
        // Publishing the client under the lock lets a concurrent stopTunnel close it. If a stop
        // has already happened, no later stop will see this client, so it is closed here.
        synchronized(lifecycleLock) {
            if (lifecycleGeneration != generation) {
                client.close()
                return
            }
            tunnelClient = client
        }
        val connection = try {
            client.connect()
        } catch (_: IOException) {
            client.close()
            // Only a still-current attempt stops the service, so a failed stale attempt cannot end
            // a newer tunnel.
            if (isCurrentGeneration(generation)) {
                stopSelf(startId)
            }
            return
        }
        if (!isCurrentGeneration(generation)) {
            connection.close()
            client.close()
            return
        }
        tunnelConnection = connection

        val builder = Builder()
            .setSession("Weke VPN")
            .setMtu(mtu)
            .addAddress(assignedIp, 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(dns)

        val descriptor = try {
            builder.establish()
        } catch (_: RuntimeException) {
            stopTunnel()
            stopSelf(startId)
            return
        }
        // establish() returns null when the interface cannot be created, for example when VPN
        // permission has not been granted.
        if (descriptor == null) {
            stopTunnel()
            stopSelf(startId)
            return
        }
        // A stop during establish() ran before vpnInterface was set, so this thread has to release
        // the descriptor, connection and client itself. Checking and publishing under the lock
        // means a later stop sees the descriptor and threads.
        synchronized(lifecycleLock) {
            if (lifecycleGeneration != generation) {
                try {
                    descriptor.close()
                } catch (_: IOException) {
                }
                connection.close()
                client.close()
                return
            }
            vpnInterface = descriptor

            tunnelThreads = connection.start(
                vpnFileDescriptor = descriptor.fileDescriptor,
                onStop = { stopSelf(startId) },
            )
        }
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    /**
     * Repeat calls only bump the generation again, because each field is null-checked and then
     * cleared. Only the counter change is under the lock, and the closes run after it.
     */
    private fun stopTunnel() {
        synchronized(lifecycleLock) {
            lifecycleGeneration += 1
        }
        starterThread?.interrupt()
        starterThread = null
        tunnelClient?.close()
        tunnelClient = null
        tunnelConnection?.close()
        tunnelConnection = null
        tunnelThreads.forEach { it.interrupt() }
        tunnelThreads = emptyList()
        try {
            // A failed close is ignored, and the reference is cleared in either case so the next
            // stop does not retry it.
            vpnInterface?.close()
        } catch (_: IOException) {
        } finally {
            vpnInterface = null
        }
    }

    private fun currentGeneration(): Int = synchronized(lifecycleLock) {
        lifecycleGeneration
    }

    private fun isCurrentGeneration(generation: Int): Boolean = synchronized(lifecycleLock) {
        lifecycleGeneration == generation
    }

    private fun buildTunnelConfig(intent: Intent?): TunnelConfig? {
        if (intent == null) {
            return null
        }
        // requiredStringExtra trims its value, so an extra that is only whitespace counts as
        // missing.
        val endpointValue = intent.requiredStringExtra(EXTRA_GATEWAY_ENDPOINT) ?: return null
        val token = intent.requiredStringExtra(EXTRA_TUNNEL_TOKEN) ?: return null
        val deviceId = intent.requiredStringExtra(EXTRA_DEVICE_ID) ?: return null
        // The flag only reaches Endpoint.parse, together with BuildConfig.DEBUG, which decides
        // whether it matters.
        val allowDebugRawSocket = intent.getBooleanExtra(EXTRA_ALLOW_DEBUG_RAW_SOCKET, false)
        return try {
            TunnelConfig(
                endpoint = WekeTunnelClient.Endpoint.parse(
                    value = endpointValue,
                    debugBuild = BuildConfig.DEBUG,
                    allowDebugRawSocket = allowDebugRawSocket,
                ),
                token = token,
                deviceId = deviceId,
            )
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private data class TunnelConfig(
        val endpoint: WekeTunnelClient.Endpoint,
        val token: String,
        val deviceId: String,
    )

    private fun Intent?.nonBlankStringExtra(name: String, fallback: String): String =
        this?.getStringExtra(name)?.takeIf { it.isNotBlank() } ?: fallback

    private fun Intent.requiredStringExtra(name: String): String? =
        getStringExtra(name)?.trim()?.takeIf { it.isNotEmpty() }

    private fun Intent?.firstDnsServerExtra(): String =
        this?.getStringExtra(EXTRA_DNS)
            ?.split(",")
            ?.firstOrNull { it.isNotBlank() }
            ?.trim()
            ?: DEFAULT_DNS

    /**
     * Values outside 1..MAX_VPN_MTU are replaced: 1500 or 0 both become 1280, as does a missing
     * extra.
     */
    private fun Intent?.mtuExtra(): Int =
        this?.getIntExtra(EXTRA_MTU, DEFAULT_MTU)
            ?.takeIf { it in 1..MAX_VPN_MTU }
            ?: DEFAULT_MTU

    companion object {
        const val EXTRA_GATEWAY_ENDPOINT = "gateway_endpoint"
        const val EXTRA_TUNNEL_TOKEN = "tunnel_token"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_ASSIGNED_IP = "assigned_ip"
        const val EXTRA_DNS = "dns"
        const val EXTRA_MTU = "mtu"
        const val EXTRA_ALLOW_DEBUG_RAW_SOCKET = "allow_debug_raw_socket"
        const val EXTRA_ALLOW_SHELL_ROUTE = "allow_shell_route"

        const val DEFAULT_ASSIGNED_IP = "10.40.0.2"
        const val DEFAULT_DNS = "1.1.1.1"
        const val DEFAULT_MTU = 1280
        /**
         * Because the maximum equals DEFAULT_MTU, the default always passes the range check in
         * mtuExtra.
         */
        private const val MAX_VPN_MTU = 1280
    }
}
