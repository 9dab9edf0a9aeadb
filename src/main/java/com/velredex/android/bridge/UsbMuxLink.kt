/*
 * Runs usbmux over one pair of bulk endpoints. handshake exchanges versions; connect registers a
 * MuxStream under a fresh local port and waits for the device's SYN. Every read goes through pump,
 * which collects raw USB data in inbound, cuts it into mux packets and hands TCP segments to the
 * stream registered for that port. The negotiated version decides the header layout in both
 * directions, so handshake must finish before connect. The sequence counters and the streams map
 * are shared by all streams of the link.
 */
package com.velredex.android.bridge

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The usbmux protocol on the iPhone's bulk endpoints, as the host speaks it: a version exchange,
 * then TCP-like connections to device ports, each packet framed by a mux header. One thread drives
 * it; a read pumps the IN endpoint and keeps data for the other connections until they read.
 */
internal class UsbMuxLink(
    private val connection: UsbDeviceConnection,
    private val inEndpoint: UsbEndpoint,
    private val outEndpoint: UsbEndpoint,
) {
    /**
     * Stays 0 until handshake parses the reply, so the version packet and its reply use the 8-byte
     * header.
     */
    private var version = 0
    /**
     * Counts outgoing v2 packets; reset to 0 when the setup packet is sent.
     */
    private var txSeq = 0
    /**
     * Echoes the sequence of the last incoming v2 packet; it starts at 0xffff and is reset there
     * by setup.
     */
    private var rxSeq = 0xffff
    /**
     * Local ports are handed out upward from 1 and are never reused within one link.
     */
    private var nextPort = 1
    /**
     * Raw bytes from the IN endpoint that don't yet form a whole mux packet.
     */
    private var inbound = ByteArray(0)
    private var versionReply: ByteArray? = null
    private val streams = mutableMapOf<Int, MuxStream>()

    /**
     * Sends version 2 and returns the device's major version, setting the link up for it.
     */
    fun handshake(): Int {
        // Three big-endian words, 2 then two zeros; the reply is polled in 1-second pump slices
        // until CONNECT_TIMEOUT_MS runs out.
        sendPacket(PROTO_VERSION, be32(2) + be32(0) + be32(0))
        val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        while (versionReply == null && System.currentTimeMillis() < deadline) pump(1_000)
        val reply = versionReply ?: throw IOException("usbmux version reply timeout.")
        version = u32(reply, 0).toInt()
        // From here on, sendPacket writes 16-byte headers, and sending setup resets both sequence
        // counters.
        if (version >= 2) sendPacket(PROTO_SETUP, byteArrayOf(0x07))
        return version
    }

    /**
     * A connection to a device port, or null when the device refuses it.
     */
    fun connect(devicePort: Int): MuxStream? {
        val stream = MuxStream(nextPort++, devicePort)
        // Registered before the SYN goes out so that pump can route the device's answer to it.
        streams[stream.localPort] = stream
        stream.sendTcp(TH_SYN)
        val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        while (!stream.open && !stream.closed && System.currentTimeMillis() < deadline) pump(1_000)
        // A stream that never opened is dropped. If closed is set, the device answered with RST
        // and the result is null; no answer at all throws.
        if (!stream.open) {
            streams.remove(stream.localPort)
            if (!stream.closed) throw IOException("usbmux connect to port $devicePort timed out.")
            return null
        }
        return stream
    }

    fun close() {
        streams.values.toList().forEach(MuxStream::close)
    }

    /**
     * onSegment sets open and closed. seq counts the SYN plus bytes written, and ack is the next
     * device sequence expected.
     */
    inner class MuxStream(val localPort: Int, private val devicePort: Int) : ByteStream() {
        var open = false
        var closed = false
        private var seq = 0L
        private var ack = 0L
        private val received = ArrayDeque<ByteArray>()

        /**
         * Returns one queued segment per call, or an empty array on timeout, and ByteStream
         * buffers any excess. Each pump slice of at most 1 s may also deliver data for other
         * streams.
         */
        override fun receive(timeoutMs: Int): ByteArray {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (received.isEmpty()) {
                if (closed) throw EOFException("usbmux connection to port $devicePort closed by device.")
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return ByteArray(0)
                pump(minOf(left, 1_000L).toInt())
            }
            return received.removeFirst()
        }

        /**
         * Splits into MAX_PAYLOAD chunks: 40,000 bytes go out as 16,384 + 16,384 + 7,232, with seq
         * advanced after each so the next header carries the right offset.
         */
        override fun write(bytes: ByteArray) {
            check(open && !closed) { "usbmux connection to port $devicePort is not open." }
            var offset = 0
            while (offset < bytes.size) {
                val end = minOf(bytes.size, offset + MAX_PAYLOAD)
                sendTcp(TH_ACK, bytes.copyOfRange(offset, end))
                seq += end - offset
                offset = end
            }
        }

        /**
         * RST is only sent on an open connection, and a failure sending it is ignored, so the
         * stream is always marked closed and unregistered.
         */
        override fun close() {
            if (open && !closed) runCatching { sendTcp(TH_RST) }
            closed = true
            streams.remove(localPort)
        }

        internal fun sendTcp(flags: Int, payload: ByteArray = ByteArray(0)) {
            // Fields in order: local and device port, seq and ack cut to 32 bits, a fixed byte,
            // flags, and a window of RX_WINDOW ushr 8, which is 131,072 / 256 = 512.
            val header = ByteBuffer.allocate(TCP_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
                .putShort(localPort.toShort())
                .putShort(devicePort.toShort())
                .putInt(seq.toInt())
                .putInt(ack.toInt())
                .put(0x50)
                .put(flags.toByte())
                .putShort((RX_WINDOW ushr 8).toShort())
                .putInt(0)
                .array()
            sendPacket(PROTO_TCP, header + payload)
        }

        /**
         * RST takes precedence over the other flags. A SYN opens the stream and is acknowledged at
         * once. Data is queued and acknowledged with ack = sequence + payload length.
         */
        internal fun onSegment(flags: Int, sequence: Long, payload: ByteArray) {
            when {
                flags and TH_RST != 0 -> closed = true
                flags and TH_SYN != 0 -> {
                    // The SYN takes one sequence number on each side.
                    seq += 1
                    ack = sequence + 1
                    open = true
                    sendTcp(TH_ACK)
                }
                payload.isNotEmpty() -> {
                    received.addLast(payload)
                    ack = sequence + payload.size
                    sendTcp(TH_ACK)
                }
            }
        }
    }

    /**
     * One bulk read of up to 64 KiB, then as many complete packets as inbound holds. The length
     * word at offset 4 counts the whole packet, header included.
     */
    private fun pump(timeoutMs: Int) {
        val buffer = ByteArray(READ_SIZE)
        val count = connection.bulkTransfer(inEndpoint, buffer, buffer.size, timeoutMs)
        if (count > 0) inbound += buffer.copyOf(count)
        while (true) {
            val headerSize = if (version >= 2) MUX_HEADER_V2 else MUX_HEADER_V1
            if (inbound.size < MUX_HEADER_V1) return
            val length = u32(inbound, 4).toInt()
            if (inbound.size < length) return
            val packet = inbound.copyOfRange(0, length)
            inbound = inbound.copyOfRange(length, inbound.size)
            // Keeps the sequence from offset 14 of each v2 header so the next outgoing header can
            // echo it.
            if (headerSize == MUX_HEADER_V2) rxSeq = u16(packet, 14)
            dispatch(u32(packet, 0).toInt(), packet.copyOfRange(headerSize, length))
        }
    }

    /**
     * TCP bodies shorter than a header, or addressed to an unregistered local port, are dropped.
     * The flags byte is at offset 13 and the sequence at offset 4.
     */
    private fun dispatch(protocol: Int, body: ByteArray) {
        when (protocol) {
            PROTO_VERSION -> versionReply = body
            PROTO_TCP -> {
                if (body.size < TCP_HEADER_SIZE) return
                val stream = streams[u16(body, 2)] ?: return
                stream.onSegment(body[13].toInt() and 0xff, u32(body, 4), body.copyOfRange(TCP_HEADER_SIZE, body.size))
            }
        }
    }

    /**
     * A v2 header is protocol, total length, magic, txSeq and rxSeq; a v1 header is only protocol
     * and length. A short bulk write throws.
     */
    private fun sendPacket(protocol: Int, payload: ByteArray) {
        val header = if (version >= 2) {
            if (protocol == PROTO_SETUP) {
                txSeq = 0
                rxSeq = 0xffff
            }
            ByteBuffer.allocate(MUX_HEADER_V2).order(ByteOrder.BIG_ENDIAN)
                .putInt(protocol)
                .putInt(MUX_HEADER_V2 + payload.size)
                .putInt(MUX_MAGIC)
                .putShort((txSeq++).toShort())
                .putShort(rxSeq.toShort())
                .array()
        } else {
            be32(protocol) + be32(MUX_HEADER_V1 + payload.size)
        }
        val packet = header + payload
        val sent = connection.bulkTransfer(outEndpoint, packet, packet.size, WRITE_TIMEOUT_MS)
        if (sent != packet.size) throw IOException("usbmux bulk write failed: $sent of ${packet.size} bytes.")
    }

    companion object {
        const val PROTO_VERSION = 0
        const val PROTO_SETUP = 2
        const val PROTO_TCP = 6
        const val MUX_HEADER_V1 = 8
        const val MUX_HEADER_V2 = 16
        const val MUX_MAGIC = 0xfeedface.toInt()
        const val TCP_HEADER_SIZE = 20
        const val TH_SYN = 0x02
        const val TH_RST = 0x04
        const val TH_ACK = 0x10
        private const val RX_WINDOW = 131_072
        private const val MAX_PAYLOAD = 16_384
        private const val READ_SIZE = 65_536
        private const val WRITE_TIMEOUT_MS = 5_000
        private const val CONNECT_TIMEOUT_MS = 5_000L
    }
}

/**
 * Big-endian encoding into 4 bytes: 2 becomes 00 00 00 02.
 */
internal fun be32(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()
