/*
 * Drives location simulation over DTX messages sent on a CdtunnelTcpConnection. connect must come
 * first: it opens TCP, sends the capabilities handshake on channel 0 and requests the location
 * channel. Only after that can set and clear send their selectors and wait for a reply.
 * sendMessage frames each message as a 32-byte header, a 16-byte payload header, the aux arguments
 * and the archived selector. receiveDtxPayload reads frames until one belongs to the wanted
 * channel. currentMessageId is shared by all sends.
 */
package com.velredex.android.bridge

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class DvtLocationSimulationClient(
    private val packetStream: CdtunnelPacketStream,
    private val clientAddress: String,
    private val serverAddress: String,
    private val servicePort: Int,
) : AutoCloseable {
    /**
     * Incremented before each send, so the first message carries id 1.
     */
    private var currentMessageId = 0
    /**
     * Stays 0 until connect runs, so set or clear before connect would target channel 0.
     */
    private var locationChannel = 0
    private val tcp = CdtunnelTcpConnection(packetStream, clientAddress, serverAddress, servicePort)

    fun connect() {
        tcp.connect()
        performHandshake()
        locationChannel = makeChannel(LOCATION_SIMULATION_IDENTIFIER)
    }

    fun set(latitude: Double, longitude: Double) {
        sendMessage(
            locationChannel,
            "simulateLocationWithLatitude:longitude:",
            MessageAuxBuilder().appendObject(latitude).appendObject(longitude),
            expectsReply = true,
        )
        // The reply payload is discarded. This call only waits for it and throws on timeout or bad
        // magic.
        receiveDtxPayload(locationChannel, 5_000)
    }

    fun clear() {
        sendMessage(locationChannel, "stopLocationSimulation", null, expectsReply = true)
        receiveDtxPayload(locationChannel, 5_000)
    }

    override fun close() {
        tcp.close()
    }

    private fun performHandshake() {
        val selector = linkedMapOf<String, Any>(
            "com.apple.private.DTXBlockCompression" to 0,
            "com.apple.private.DTXConnection" to 1,
        )
        // The message is flagged as not expecting a reply, yet the next line still waits for one
        // frame on channel 0.
        sendMessage(0, "_notifyOfPublishedCapabilities:", MessageAuxBuilder().appendObject(selector), expectsReply = false)
        receiveDtxPayload(0, 5_000)
    }

    private fun makeChannel(identifier: String): Int {
        sendMessage(
            0,
            "_requestChannelWithCode:identifier:",
            MessageAuxBuilder().appendInt(1).appendObject(identifier),
            expectsReply = true,
        )
        receiveDtxPayload(0, 5_000)
        // Returns the same code 1 that was sent in appendInt(1), not a value parsed from the
        // reply.
        return 1
    }

    private fun sendMessage(channel: Int, selector: String?, args: MessageAuxBuilder?, expectsReply: Boolean) {
        currentMessageId += 1
        val aux = args?.toByteArray() ?: ByteArray(0)
        val selectorBytes = selector?.let { BinaryPlistArchiver.archive(it) } ?: ByteArray(0)
        // Type 2, plus bit 0x1000 when a reply is wanted, then aux length, then aux plus selector
        // length as 64 bits. For example, 100 aux bytes and 50 selector bytes give fields 100 and
        // 150.
        val payloadHeader = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(INSTRUMENTS_MESSAGE_TYPE or (if (expectsReply) EXPECTS_REPLY_MASK else 0))
            .putInt(aux.size)
            .putLong((aux.size + selectorBytes.size).toLong())
            .array()
        val payload = payloadHeader + aux + selectorBytes
        // 32-byte DTX message header.
        val header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(DTX_MAGIC)
            .putInt(32)
            .putShort(0)
            .putShort(1)
            .putInt(payload.size)
            .putInt(currentMessageId)
            .putInt(0)
            .putInt(channel)
            .putInt(if (expectsReply) 1 else 0)
            .array()
        tcp.write(header + payload)
    }

    private fun receiveDtxPayload(expectedChannel: Int, timeoutMs: Int): ByteArray {
        // Each header read waits at most min(1000, timeoutMs) and each body read at most min(3000,
        // timeoutMs), so one call can run past the deadline.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val header = ByteBuffer.wrap(tcp.readExact(32, minOf(1_000, timeoutMs))).order(ByteOrder.LITTLE_ENDIAN)
            val magic = header.int
            // A bad magic aborts at once, with no attempt to resync the stream.
            if (magic != DTX_MAGIC) {
                error("DVT returned bad DTX magic: 0x${magic.toString(16)}")
            }
            header.int
            header.short
            header.short
            val length = header.int
            header.int
            header.int
            // abs lets a negative channel field match the positive channel requested, e.g. -1
            // matches 1.
            val channel = abs(header.int)
            header.int
            val payload = if (length > 0) tcp.readExact(length, minOf(3_000, timeoutMs)) else ByteArray(0)
            // An expected channel of 0 accepts any frame. Otherwise, frames for other channels are
            // read in full and dropped.
            if (channel == expectedChannel || expectedChannel == 0) return payload
        }
        error("Timed out waiting for DVT channel $expectedChannel response.")
    }

    companion object {
        private const val DTX_MAGIC = 0x1F3D5B79
        private const val EXPECTS_REPLY_MASK = 0x1000
        private const val INSTRUMENTS_MESSAGE_TYPE = 2
        private const val LOCATION_SIMULATION_IDENTIFIER = "com.apple.instruments.server.services.LocationSimulation"
    }
}
