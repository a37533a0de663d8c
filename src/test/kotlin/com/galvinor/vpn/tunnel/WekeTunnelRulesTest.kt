/*
 * Checks two parsing rules of the tunnel code without sockets. The first is the length-prefixed
 * frames that WekeFrame reads and writes. The second is how WekeTunnelClient.Endpoint.parse turns
 * a gateway string and two flags into a host, a port and a socket choice.
 */
package com.galvinor.vpn.tunnel

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class WekeTunnelRulesTest {
    /**
     * Builds a frame by hand: the length as a 4-byte big-endian int, then the payload, which need
     * not match that length.
     */
    private fun frame(length: Int, payload: ByteArray = ByteArray(0)) =
        ByteArrayInputStream(ByteBuffer.allocate(4 + payload.size).putInt(length).put(payload).array())

    @Test
    fun framesRoundTripAndRejectBadLengthsAndSizes() {
        val packet = ByteArray(40) { it.toByte() }
        // The second argument to ipPacket sets how many bytes are framed, so 30 of the 40 come
        // back.
        val read = WekeFrame.readIncoming(ByteArrayInputStream(WekeFrame.ipPacket(packet, 30)))
        assertArrayEquals(packet.copyOf(30), (read as WekeFrame.Incoming.IpPacket).packet)
        // The JSON text is exactly 16 characters long, matching the stated length.
        assertEquals(WekeFrame.Incoming.Ready, WekeFrame.readIncoming(frame(16, """{"type":"ready"}""".toByteArray())))

        assertThrows(IllegalArgumentException::class.java) { WekeFrame.readIncoming(frame(0)) }
        assertThrows(IllegalArgumentException::class.java) { WekeFrame.readIncoming(frame(2049)) }
        // The length claims 16 bytes but only 2 follow, so the read runs out of input.
        assertThrows(EOFException::class.java) { WekeFrame.readIncoming(frame(16, "{}".toByteArray())) }
        assertThrows(IllegalArgumentException::class.java) { WekeFrame.ipPacket(ByteArray(1281), 1281) }
    }

    @Test
    fun endpointParseRules() {
        // With no port given, the port is 443.
        assertEquals(WekeTunnelClient.Endpoint("gw.example", 443, false), WekeTunnelClient.Endpoint.parse("gw.example", false, false))
        assertFalse(WekeTunnelClient.Endpoint.parse("gw.example:8443", true, false).useRawSocket)
        assertThrows(IllegalArgumentException::class.java) { WekeTunnelClient.Endpoint.parse("gw.example:0", true, false) }
        assertThrows(IllegalArgumentException::class.java) { WekeTunnelClient.Endpoint.parse("tcp://gw.example:9000", true, false) }
        assertThrows(IllegalArgumentException::class.java) { WekeTunnelClient.Endpoint.parse("gw.example:9000", false, true) }
    }
}
