/*
 * Encodes and decodes frames of the Weke tunnel protocol. Each frame is a 4-byte big-endian length
 * followed by a UTF-8 JSON object with a "type" and an optional "data" field. hello and ipPacket
 * build outgoing frames, and readIncoming turns one incoming frame into an Incoming value. IP
 * packets travel as Base64 text.
 */
package com.galvinor.vpn.tunnel

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Base64

import org.json.JSONObject

object WekeFrame {
  private const val LENGTH_PREFIX_BYTES = 4
  /**
   * A 1280-byte packet becomes 1708 Base64 characters, so with its JSON wrapper it still fits
   * under this limit.
   */
  private const val MAX_FRAME_BYTES = 2048
  const val MAX_PACKET_BYTES = 1280

  sealed interface Incoming {
    data object Ready : Incoming
    data object Keepalive : Incoming
    data class IpPacket(val packet: ByteArray) : Incoming
    data object Error : Incoming
    data object Disconnect : Incoming
    data object Unknown : Incoming
  }

  fun hello(token: String, deviceId: String): ByteArray {
    val json = JSONObject()
      .put("type", "hello")
      .put(
        "data",
        JSONObject()
          .put("token", token)
          .put("device_id", deviceId)
          .put("platform", "android"),
      )
      .toString()
      .toByteArray(Charsets.UTF_8)
    return withLengthPrefix(json)
  }

  /**
   * Only the first length bytes of packet are sent, so a reused read buffer can be passed as is.
   */
  fun ipPacket(packet: ByteArray, length: Int): ByteArray {
    require(length >= 0) { "Packet length must not be negative" }
    require(length <= packet.size) { "Packet length exceeds packet buffer size" }
    require(length <= MAX_PACKET_BYTES) { "Packet length exceeds Weke tunnel MTU" }
    val json = JSONObject()
      .put("type", "ip_packet")
      .put("data", Base64.getEncoder().encodeToString(packet.copyOf(length)))
      .toString()
      .toByteArray(Charsets.UTF_8)
    return withLengthPrefix(json)
  }

  /**
   * Null means the stream ended cleanly between frames; truncation throws.
   */
  fun readIncoming(input: InputStream): Incoming? {
    val prefix = input.readExactOrNull(LENGTH_PREFIX_BYTES) ?: return null
    val length = ByteBuffer.wrap(prefix).int
    // The prefix is read as a signed int, so a zero, negative or oversized value fails here with
    // IllegalArgumentException.
    require(length in 1..MAX_FRAME_BYTES) { "Invalid Weke frame length" }

    val payload = input.readExactOrNull(length) ?: throw EOFException("Unexpected end of Weke frame")
    val json = JSONObject(String(payload, Charsets.UTF_8))
    // A missing type throws JSONException, while an unrecognised type maps to Unknown.
    return when (json.getString("type")) {
      "ready" -> Incoming.Ready
      "keepalive" -> Incoming.Keepalive
      "ip_packet" -> {
        val packet = Base64.getDecoder().decode(json.getString("data"))
        require(packet.size <= MAX_PACKET_BYTES) { "Packet length exceeds Weke tunnel MTU" }
        Incoming.IpPacket(packet)
      }
      "error" -> Incoming.Error
      "disconnect" -> Incoming.Disconnect
      else -> Incoming.Unknown
    }
  }

  private fun withLengthPrefix(payload: ByteArray): ByteArray =
    ByteBuffer.allocate(LENGTH_PREFIX_BYTES + payload.size)
      .putInt(payload.size)
      .put(payload)
      .array()

  /**
   * This loops because read may return fewer bytes than asked for. End of stream before any byte
   * gives null, and after some bytes it throws.
   */
  private fun InputStream.readExactOrNull(length: Int): ByteArray? {
    val out = ByteArray(length)
    var offset = 0
    while (offset < length) {
      val read = read(out, offset, length - offset)
      if (read < 0) {
        if (offset == 0) return null
        throw EOFException("Unexpected end of stream")
      }
      offset += read
    }
    return out
  }
}
