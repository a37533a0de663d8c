// Stand-in for the Weke tunnel gateway, which can't be had here: a raw TCP server on 127.0.0.1 that
// frames as WekeFrame does (4-byte big-endian length, then JSON). It lets in a hello whose
// tunnel_token the API stand-in issued for its device_id, records every ip_packet, answers an IPv4
// ICMP echo request with its reply, sends keepalives while open, and disconnects its tunnels on close.
package com.galvinor.vpn.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

class StubGateway(private val api: StubApiServer, port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val tunnels = CopyOnWriteArrayList<Socket>()
    private val keepalives = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    val hellos = CopyOnWriteArrayList<JSONObject>()
    val packets = CopyOnWriteArrayList<ByteArray>()
    val endpoint: String get() = "127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "StubGatewayAccept") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "StubGatewayTunnel") { serve(socket) }
            }
        }
        keepalives.scheduleAtFixedRate({ tunnels.forEach { send(it, typed("keepalive")) } }, 3, 3, TimeUnit.SECONDS)
    }

    override fun close() {
        keepalives.shutdownNow()
        server.close()
        tunnels.forEach { socket ->
            send(socket, typed("disconnect"))
            socket.close()
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream())
        try {
            val hello = readFrame(input)
            hellos += hello
            val data = hello.optJSONObject("data")
            val accepted = hello.optString("type") == "hello" && data != null &&
                api.isTunnelToken(data.optString("device_id"), data.optString("token"))
            if (!accepted) {
                send(socket, typed("disconnect"))
                return@use
            }
            tunnels += socket
            send(socket, typed("ready"))
            while (true) {
                val frame = readFrame(input)
                if (frame.optString("type") != "ip_packet") continue
                val packet = Base64.getDecoder().decode(frame.getString("data"))
                packets += packet
                echoReply(packet)?.let {
                    send(socket, typed("ip_packet").put("data", Base64.getEncoder().encodeToString(it)))
                }
            }
        } catch (_: IOException) {
            // The client went away.
        } finally {
            tunnels -= socket
        }
    }

    private fun typed(type: String) = JSONObject().put("type", type)

    private fun readFrame(input: DataInputStream): JSONObject {
        val length = input.readInt()
        if (length !in 1..MAX_FRAME_BYTES) throw EOFException("Bad frame length $length")
        return JSONObject(String(ByteArray(length).also(input::readFully), Charsets.UTF_8))
    }

    private fun send(socket: Socket, frame: JSONObject) {
        val payload = frame.toString().toByteArray(Charsets.UTF_8)
        try {
            synchronized(socket) {
                DataOutputStream(socket.getOutputStream()).apply {
                    writeInt(payload.size)
                    write(payload)
                    flush()
                }
            }
        } catch (_: IOException) {
            // A closed tunnel gets nothing more.
        }
    }

    companion object {
        private const val MAX_FRAME_BYTES = 2048

        /** The echo reply to an IPv4 ICMP echo request: addresses swapped, type 0; else null. */
        fun echoReply(packet: ByteArray): ByteArray? {
            val headerLength = ((packet.firstOrNull()?.toInt() ?: 0) and 0x0f) * 4
            if (headerLength < 20 || packet.size < headerLength + 8 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 1 ||
                packet[headerLength].toInt() != 8
            ) {
                return null
            }
            val reply = packet.copyOf()
            packet.copyInto(reply, 12, 16, 20)
            packet.copyInto(reply, 16, 12, 16)
            reply[headerLength] = 0
            reply[headerLength + 2] = 0
            reply[headerLength + 3] = 0
            val sum = checksum(reply, headerLength)
            reply[headerLength + 2] = (sum shr 8).toByte()
            reply[headerLength + 3] = sum.toByte()
            return reply
        }

        /** The Internet checksum of bytes from [from] to the end. */
        fun checksum(bytes: ByteArray, from: Int, to: Int = bytes.size): Int {
            var sum = 0
            for (i in from until to step 2) {
                val low = if (i + 1 < to) bytes[i + 1].toInt() and 0xff else 0
                sum += ((bytes[i].toInt() and 0xff) shl 8) or low
            }
            while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
            return sum.inv() and 0xffff
        }
    }
}
