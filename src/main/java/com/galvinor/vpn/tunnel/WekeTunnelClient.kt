/*
 * Connects to a tunnel gateway and then relays IP packets between a VPN file descriptor and that
 * gateway. connect() opens a socket that protectSocket must accept, adds TLS unless the endpoint
 * is raw, sends a hello frame and accepts only a Ready frame in reply. The returned
 * WekeTunnelConnection runs one thread for each direction, and whichever ends first closes the
 * socket for both. Endpoint.parse turns a configured string into a host, a port and a raw-or-TLS
 * choice.
 */
package com.galvinor.vpn.tunnel

import android.os.Build
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class WekeTunnelClient(
  private val endpoint: Endpoint,
  private val token: String,
  private val deviceId: String,
  private val protectSocket: (Socket) -> Boolean,
  private val sslSocketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
) : Closeable {
  private var connection: WekeTunnelConnection? = null

  /**
   * Volatile because close() may run on another thread while connect() is still blocked opening
   * this socket, and it must see the socket in progress.
   */
  @Volatile
  private var activeSocket: Socket? = null

  @Throws(IOException::class)
  fun connect(): WekeTunnelConnection {
    val socket = openSocket()
    try {
      socket.getOutputStream().apply {
        write(WekeFrame.hello(token, deviceId))
        flush()
      }

      // The hello frame is written and flushed before the reply is read, so the gateway's first
      // frame answers it.
      waitForReady(socket)
      return WekeTunnelConnection(socket).also { connection = it }
    } catch (error: Exception) {
      socket.close()
      // A malformed ready frame fails like any other handshake error.
      throw error as? IOException ?: IOException("Weke tunnel gateway sent an invalid frame", error)
    }
  }

  override fun close() {
    connection?.close()
    connection = null
    try {
      activeSocket?.close()
    } catch (_: IOException) {
      // Best-effort cancellation of an in-flight tunnel handshake.
    } finally {
      activeSocket = null
    }
  }

  @Throws(IOException::class)
  private fun openSocket(): Socket {
    val plainSocket = Socket()
    // Recorded before protect and connect so close() can abort a blocking connect or TLS
    // handshake.
    activeSocket = plainSocket
    if (!protectSocket(plainSocket)) {
      plainSocket.close()
      throw IOException("Unable to protect tunnel socket")
    }
    // The read timeout is set on the plain socket, so it also bounds reads made through the TLS
    // layer, the Ready wait included.
    plainSocket.soTimeout = READ_TIMEOUT_MS
    plainSocket.connect(InetSocketAddress(endpoint.host, endpoint.port), CONNECT_TIMEOUT_MS)

    if (endpoint.useRawSocket) {
      return plainSocket
    }

    // autoClose is true, so closing the TLS socket also closes the plain socket beneath it.
    return (sslSocketFactory.createSocket(plainSocket, endpoint.host, endpoint.port, true) as SSLSocket).apply {
      configureTls(this)
      startHandshake()
      enforceAlpn(this)
      // Only after the handshake and the ALPN check does activeSocket point at the TLS socket.
      activeSocket = this
    }
  }

  private fun configureTls(socket: SSLSocket) {
    val parameters = socket.sslParameters.apply {
      // Makes the handshake check the server certificate against endpoint.host.
      endpointIdentificationAlgorithm = "HTTPS"
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        applicationProtocols = arrayOf(ALPN_PROTOCOL)
      }
    }
    socket.sslParameters = parameters
  }

  @Throws(IOException::class)
  private fun enforceAlpn(socket: SSLSocket) {
    // ALPN is requested and required only on API 29 and up, so older devices connect without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && socket.applicationProtocol != ALPN_PROTOCOL) {
      throw IOException("Weke tunnel ALPN was not negotiated")
    }
  }

  @Throws(IOException::class)
  private fun waitForReady(socket: Socket) {
    val input = socket.getInputStream()
    // Only Ready passes; a null result and every other frame type end the handshake with an error.
    when (val first = WekeFrame.readIncoming(input)) {
      WekeFrame.Incoming.Ready -> Unit
      WekeFrame.Incoming.Disconnect -> throw IOException("Weke tunnel was rejected")
      WekeFrame.Incoming.Error -> throw IOException("Weke tunnel gateway returned an error")
      WekeFrame.Incoming.Keepalive,
      WekeFrame.Incoming.Unknown,
      is WekeFrame.Incoming.IpPacket,
      null -> throw IOException("Weke tunnel gateway did not become ready")
    }
  }

  data class Endpoint(
    val host: String,
    val port: Int,
    val useRawSocket: Boolean,
  ) {
    companion object {
      fun parse(value: String, debugBuild: Boolean, allowDebugRawSocket: Boolean): Endpoint {
        if (!debugBuild && allowDebugRawSocket) {
          throw IllegalArgumentException("Raw tunnel sockets are debug-only")
        }

        val uri = parseUri(value)
        val host = uri.host?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Gateway endpoint host is required")
        val port = when {
          uri.port > 0 -> uri.port
          // URI reports -1 when no port was given, so 443 is used.
          uri.port == -1 -> DEFAULT_PORT
          else -> throw IllegalArgumentException("Gateway endpoint port is invalid")
        }
        val requestedRawScheme = uri.scheme == "tcp" || uri.scheme == "raw"
        val debugLocal = debugBuild && host.isLocalhost()
        val allowRawSocket = debugLocal || (debugBuild && allowDebugRawSocket)
        if (requestedRawScheme && !allowRawSocket) {
          throw IllegalArgumentException("Raw tunnel sockets require debug/local opt-in")
        }
        // Raw is chosen whenever it is allowed, even for a non-raw scheme.
        return Endpoint(host = host, port = port, useRawSocket = allowRawSocket || requestedRawScheme)
      }

      private fun parseUri(value: String): URI {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty()) { "Gateway endpoint is required" }
        // Bare "host:port" input gets a scheme so URI can parse a host from it.
        return if (trimmed.contains("://")) URI(trimmed) else URI("weke://$trimmed")
      }

      private fun String.isLocalhost(): Boolean {
        return equals("localhost", ignoreCase = true) || this == "::1" || startsWith("127.")
      }
    }
  }

  class WekeTunnelConnection(private val socket: Socket) : Closeable {
    @Volatile
    private var closed = false
    /**
     * Both threads call notifyStop, and this flag lets onStop run only once.
     */
    private val stopNotified = AtomicBoolean(false)

    /**
     * Either thread exiting, normally or by exception, closes the socket, which ends the other
     * thread's blocked socket read. The threads are returned so the caller can join them.
     */
    fun start(vpnFileDescriptor: FileDescriptor, onStop: () -> Unit): List<Thread> {
      val uplink = Thread {
        try {
          forwardVpnToGateway(vpnFileDescriptor)
        } catch (_: Exception) {
          close()
        } finally {
          close()
          notifyStop(onStop)
        }
      }.apply {
        name = "WekeTunnelUplink"
        start()
      }
      val downlink = Thread {
        try {
          forwardGatewayToVpn(vpnFileDescriptor)
        } catch (_: Exception) {
          close()
        } finally {
          close()
          notifyStop(onStop)
        }
      }.apply {
        name = "WekeTunnelDownlink"
        start()
      }
      return listOf(uplink, downlink)
    }

    private fun notifyStop(onStop: () -> Unit) {
      if (stopNotified.compareAndSet(false, true)) {
        onStop()
      }
    }

    @Throws(IOException::class)
    private fun forwardVpnToGateway(vpnFileDescriptor: FileDescriptor) {
      FileInputStream(vpnFileDescriptor).use { input ->
        val output = socket.getOutputStream()
        val buffer = ByteArray(WekeFrame.MAX_PACKET_BYTES)
        while (!closed) {
          // A read of zero or less bytes ends the uplink.
          val read = input.read(buffer)
          if (read <= 0) {
            break
          }
          // Each read is framed and sent as one packet, up to MAX_PACKET_BYTES.
          output.write(WekeFrame.ipPacket(buffer, read))
          output.flush()
        }
      }
      close()
    }

    @Throws(IOException::class)
    private fun forwardGatewayToVpn(vpnFileDescriptor: FileDescriptor) {
      FileOutputStream(vpnFileDescriptor).use { output ->
        val input = socket.getInputStream()
        while (!closed) {
          // A null frame ends the loop, as do Disconnect and Error.
          val frame = WekeFrame.readIncoming(input) ?: break
          when (frame) {
            WekeFrame.Incoming.Keepalive,
            WekeFrame.Incoming.Ready,
            WekeFrame.Incoming.Unknown -> Unit
            is WekeFrame.Incoming.IpPacket -> {
              output.write(frame.packet)
              output.flush()
            }
            WekeFrame.Incoming.Disconnect,
            WekeFrame.Incoming.Error -> break
          }
        }
      }
      close()
    }

    override fun close() {
      // Set before the socket is closed, so both loops stop at their next check.
      closed = true
      try {
        socket.close()
      } catch (_: IOException) {
        // Best-effort cleanup.
      }
    }
  }

  companion object {
    const val ALPN_PROTOCOL = "weke-tunnel/1"
    private const val DEFAULT_PORT = 443
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000
  }
}
