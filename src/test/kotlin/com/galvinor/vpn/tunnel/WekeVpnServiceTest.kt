/*
 * Runs WekeVpnService under Robolectric against a StubApiServer and a StubGateway, with
 * TunDeviceShadow recording what the service configures and exposing its device pipe.
 * tunnelSession gets a real session through the API client, and start passes its fields as the
 * same extras that MainActivity sends. One test carries a packet through the device to the gateway
 * and back, then checks that the service stops itself when the gateway closes. The other checks
 * that a refused token, a malformed ready frame, a blank token or missing extras each make the
 * service stop itself.
 */
package com.galvinor.vpn.tunnel

import android.content.Intent
import com.galvinor.vpn.api.RegisterDeviceRequest
import com.galvinor.vpn.api.TunnelSessionRequest
import com.galvinor.vpn.api.TunnelSessionResponse
import com.galvinor.vpn.api.WekeApi
import com.galvinor.vpn.api.WekeApiClient
import com.galvinor.vpn.stubs.StubApiServer
import com.galvinor.vpn.stubs.StubGateway
import com.galvinor.vpn.stubs.TunDeviceShadow
import com.galvinor.vpn.waitUntil
import java.io.DataInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WekeVpnServiceTest {
    private val api = StubApiServer()
    private val gateway = StubGateway(api).also { api.gatewayEndpoint = it.endpoint }
    private lateinit var deviceId: String

    /**
     * TunDeviceShadow's values are read through the class rather than an instance, so they are
     * cleared before each test.
     */
    @Before
    fun resetDevice() = TunDeviceShadow.reset()

    @After
    fun stopStandIns() {
        gateway.close()
        api.close()
    }

    /**
     * This uses the second test user and a fresh install, so it does not depend on any other
     * test's state.
     */
    private fun tunnelSession(): TunnelSessionResponse {
        val client = WekeApiClient(WekeApi(api.baseUrl))
        val token = client.login("bob@example.com", "bob-password").sessionToken
        // The device id is kept in a field so that start sends the same id the tunnel token was
        // issued for.
        deviceId = client.registerDevice(token, RegisterDeviceRequest(install_id = "i-1", device_name = "Pixel", app_version = "0.1.1")).device_id
        // The subscription must be active before the session request, which the server otherwise
        // refuses with 402.
        api.subscriptions["bob@example.com"] = "active"
        return client.createTunnelSession(token, TunnelSessionRequest(device_id = deviceId, location_id = "loc-de", app_version = "0.1.1"))
    }

    private fun start(session: TunnelSessionResponse, token: String = session.tunnel_token): WekeVpnService {
        val intent = Intent()
            .putExtra(WekeVpnService.EXTRA_GATEWAY_ENDPOINT, session.gateway_endpoint)
            .putExtra(WekeVpnService.EXTRA_TUNNEL_TOKEN, token)
            .putExtra(WekeVpnService.EXTRA_DEVICE_ID, deviceId)
            .putExtra(WekeVpnService.EXTRA_ASSIGNED_IP, session.assigned_ip)
            .putExtra(WekeVpnService.EXTRA_DNS, session.dns)
            .putExtra(WekeVpnService.EXTRA_MTU, session.mtu)
        // create followed by startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        return Robolectric.buildService(WekeVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Builds a 28-byte packet laid out as an IPv4 header followed by an 8-byte body, with the
     * source address at bytes 12 to 15 and the destination at bytes 16 to 19.
     */
    private fun echoRequest(from: String, to: String): ByteArray {
        val packet = ByteArray(28)
        packet[0] = 0x45
        packet[3] = 28
        packet[8] = 64
        packet[9] = 1
        InetAddress.getByName(from).address.copyInto(packet, 12)
        InetAddress.getByName(to).address.copyInto(packet, 16)
        packet[20] = 8
        // The checksum over the bytes from offset 20 is stored big-endian: the high byte at 22 and
        // the low byte at 23.
        StubGateway.checksum(packet, 20).let { packet[22] = (it shr 8).toByte(); packet[23] = it.toByte() }
        return packet
    }

    @Test
    fun tunnelCarriesPacketsBothWaysUntilTheGatewayStops() {
        val session = tunnelSession()
        val service = start(session)
        // The checks below only hold once the service has set a device pipe.
        waitUntil { TunDeviceShadow.pipe != null }

        // single() also asserts that exactly one hello arrived.
        val hello = gateway.hellos.single().getJSONObject("data")
        assertEquals(session.tunnel_token, hello.getString("token"))
        assertEquals(deviceId, hello.getString("device_id"))
        assertEquals(listOf("${session.assigned_ip}/32"), TunDeviceShadow.addresses)
        assertEquals(listOf("0.0.0.0/0"), TunDeviceShadow.routes)
        assertEquals(listOf(session.dns), TunDeviceShadow.dnsServers)
        assertEquals(session.mtu, TunDeviceShadow.mtu)

        val request = echoRequest(session.assigned_ip, "10.40.0.1")
        // Writing to the pipe feeds the packet to the service as if an app had sent it into the
        // device.
        FileOutputStream(TunDeviceShadow.pipe!!).use { it.write(request) }
        // gateway.packets holds the request first and the reply second.
        waitUntil { gateway.packets.size == 2 }
        assertArrayEquals(request, gateway.packets[0])
        val reply = gateway.packets[1]
        // The reply has 0 at byte 20 where the request had 8, and its destination is the request's
        // source address.
        assertEquals(0, reply[20].toInt())
        assertArrayEquals(request.copyOfRange(12, 16), reply.copyOfRange(16, 20))

        // Closing the gateway ends the connection, and the service is expected to stop itself.
        gateway.close()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun refusedTokenMalformedReadyOrMissingExtrasStopTheService() {
        val session = tunnelSession()
        // The gateway refuses a token the API never issued after a single hello, and no device
        // pipe is ever set.
        val refused = start(session, token = "not-issued")
        waitUntil { shadowOf(refused).isStoppedBySelf }
        assertEquals(1, gateway.hellos.size)
        assertTrue(TunDeviceShadow.pipe == null)

        // A bare loopback socket plays the gateway, so the test controls exactly which bytes come
        // back.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val malformed = start(session.copy(gateway_endpoint = "127.0.0.1:${server.localPort}"))
            // Reads the hello's 4-byte length and skips that many bytes.
            server.accept().use { socket ->
                DataInputStream(socket.getInputStream()).apply { skipBytes(readInt()) }
                // Sends a frame whose length is 1 and whose body is a lone brace, which is not
                // valid JSON.
                socket.getOutputStream().write(byteArrayOf(0, 0, 0, 1, '{'.code.toByte()))
                waitUntil { shadowOf(malformed).isStoppedBySelf }
                // read returning -1 shows that the service closed its end of the connection.
                assertEquals(-1, socket.getInputStream().read())
            }
        }
        assertTrue(TunDeviceShadow.pipe == null)

        // A blank token stops the service during startCommand itself, so no waiting is needed.
        assertTrue(shadowOf(start(session, token = "  ")).isStoppedBySelf)
        // An empty Intent carries no extras at all, and the service stops the same way.
        val noExtras = Robolectric.buildService(WekeVpnService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(shadowOf(noExtras).isStoppedBySelf)
    }
}
