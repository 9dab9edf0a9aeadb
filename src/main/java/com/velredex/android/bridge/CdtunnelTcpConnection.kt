/*
 * Runs a minimal TCP client over raw IPv6 packets exchanged through CdtunnelPacketStream. connect
 * performs the SYN, SYN/ACK, ACK handshake and must succeed before write, which checks the
 * connected flag. Outgoing data is cut into segments by write, then built and checksummed in
 * sendSegment. Incoming packets pass through readMatchingSegment and parseIpv6Tcp, and
 * readAndProcessOne appends their payloads to receiveBuffer and acknowledges them, while readExact
 * drains that buffer in exact sizes. sequence and ack are the shared state: the handshake and
 * write advance sequence, and each received segment sets ack.
 */
package com.velredex.android.bridge

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class CdtunnelTcpConnection(
    private val packetStream: CdtunnelPacketStream,
    sourceAddress: String,
    destinationAddress: String,
    private val destinationPort: Int,
) {
    /**
     * These address bytes both build outgoing packets and filter incoming ones in parseIpv6Tcp.
     */
    private val sourceIp = parseIpv6(sourceAddress)
    private val destinationIp = parseIpv6(destinationAddress)
    /**
     * Drawn from a counter shared by all instances, so connections made one after another get
     * different ports.
     */
    private val sourcePort = nextSourcePort()
    /**
     * Random initial sequence number kept within 32 bits; it advances by one for the SYN and by
     * each chunk's size in write.
     */
    private var sequence = Random.nextInt().toLong() and UINT32_MASK
    private var ack = 0L
    /**
     * Received payload bytes not yet returned by readExact.
     */
    private val receiveBuffer = ByteArrayOutputStream()
    private var connected = false

    /**
     * The reply must be on our port pair and carry both SYN and ACK; any other segment on that
     * pair fails the handshake, and an RST throws in readMatchingSegment.
     */
    fun connect() {
        sendSegment(flags = TCP_SYN, payload = ByteArray(0))
        val synAck = readMatchingSegment("SYN/ACK", timeoutMs = 5_000)
        if ((synAck.flags and TCP_SYN) == 0 || (synAck.flags and TCP_ACK) == 0) {
            throw IllegalStateException("CDTunnel TCP expected SYN/ACK, got flags=${synAck.flags.toHex()}.")
        }
        // Each side's SYN takes one sequence number, so both ack and sequence move past the SYNs
        // before the final ACK.
        ack = synAck.sequence + 1L
        sequence = (sequence + 1L) and UINT32_MASK
        sendSegment(flags = TCP_ACK, payload = ByteArray(0))
        connected = true
    }

    fun write(payload: ByteArray) {
        check(connected) { "CDTunnel TCP is not connected." }
        var offset = 0
        // Example: 3000 bytes go out as segments of 1200, 1200 and 600 bytes, with sequence
        // advancing by each. Segments are sent back to back with no wait for acknowledgement, and
        // an empty payload sends nothing.
        while (offset < payload.size) {
            val end = minOf(payload.size, offset + MSS)
            val chunk = payload.copyOfRange(offset, end)
            sendSegment(flags = TCP_ACK or TCP_PSH, payload = chunk)
            sequence = (sequence + chunk.size) and UINT32_MASK
            offset = end
        }
    }

    /**
     * Each segment read may wait until the deadline. On timeout the partial data stays buffered.
     * A size of 0 returns an empty array at once.
     */
    fun readExact(size: Int, timeoutMs: Int): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (receiveBuffer.size() < size && System.currentTimeMillis() < deadline) {
            readAndProcessOne((deadline - System.currentTimeMillis()).toInt())
        }
        // Example: with 20 bytes buffered and size 9, the first 9 are returned and 11 stay for the
        // next call.
        val data = receiveBuffer.toByteArray()
        if (data.size < size) {
            throw IllegalStateException("CDTunnel TCP read timeout: expected $size, got ${data.size}.")
        }
        // Keep any surplus bytes buffered for the next read
        receiveBuffer.reset()
        if (data.size > size) {
            receiveBuffer.write(data, size, data.size - size)
        }
        return data.copyOfRange(0, size)
    }

    /**
     * Sends RST only while connected and ignores any failure in sending it; afterwards write fails
     * its check.
     */
    fun close() {
        runCatching {
            if (connected) sendSegment(flags = TCP_RST, payload = ByteArray(0))
        }
        connected = false
    }

    /**
     * Handles one segment on this connection. Its payload is buffered and acknowledged with ack
     * set just past it, and a FIN is acknowledged one further; a segment with neither payload nor
     * FIN changes nothing.
     */
    private fun readAndProcessOne(timeoutMs: Int) {
        val segment = readMatchingSegment("data", timeoutMs)
        if (segment.payload.isNotEmpty()) {
            receiveBuffer.write(segment.payload)
            ack = segment.sequence + segment.payload.size
            sendSegment(flags = TCP_ACK, payload = ByteArray(0))
        }
        if ((segment.flags and TCP_FIN) != 0) {
            // FIN occupies one sequence number after any data in the same segment
            ack = segment.sequence + segment.payload.size + 1L
            sendSegment(flags = TCP_ACK, payload = ByteArray(0))
        }
    }

    /**
     * Drops packets that are not IPv6 TCP from the peer's address, or not on this connection's
     * port pair, and each dropped packet is gone from packetStream. Each readPacket waits at most
     * 1 second, or timeoutMs if that is less. When the deadline passes, the error names the last
     * parsed packet, and an RST on this connection throws.
     */
    private fun readMatchingSegment(label: String, timeoutMs: Int): TcpSegment {
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastSeen = "none"
        while (System.currentTimeMillis() < deadline) {
            val packet = packetStream.readPacket(minOf(1_000, timeoutMs))
            val segment = parseIpv6Tcp(packet) ?: continue
            lastSeen = "src=${segment.sourcePort} dst=${segment.destinationPort} flags=${segment.flags.toHex()} payload=${segment.payload.size}"
            if (segment.sourcePort != destinationPort || segment.destinationPort != sourcePort) continue
            if ((segment.flags and TCP_RST) != 0) {
                throw IllegalStateException("CDTunnel TCP $label reset by peer.")
            }
            return segment
        }
        throw IllegalStateException("Timed out waiting for CDTunnel TCP $label. Last packet: $lastSeen")
    }

    /**
     * Builds a 20-byte TCP header with no options: data offset 5 in the high nibble (0x50), window
     * 0xffff, and checksum and urgent pointer zero.
     */
    private fun sendSegment(flags: Int, payload: ByteArray) {
        val segment = ByteBuffer.allocate(TCP_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
            .putShort(sourcePort.toShort())
            .putShort(destinationPort.toShort())
            .putInt(sequence.toInt())
            .putInt(ack.toInt())
            .put(((TCP_HEADER_SIZE / 4) shl 4).toByte())
            .put(flags.toByte())
            .putShort(0xffff.toShort())
            .putShort(0)
            .putShort(0)
            .array() + payload
        // The checksum is computed while bytes 16 and 17 are still zero, then written there
        // big-endian, before the segment is wrapped in an IPv6 packet.
        val checksum = tcpChecksum(sourceIp, destinationIp, segment)
        segment[16] = ((checksum ushr 8) and 0xff).toByte()
        segment[17] = (checksum and 0xff).toByte()
        packetStream.sendPacket(ipv6Packet(sourceIp, destinationIp, segment))
    }

    private fun parseIpv6Tcp(packet: ByteArray): TcpSegment? {
        // Shorter packets cannot hold both fixed headers, so they are ignored.
        if (packet.size < IPV6_HEADER_SIZE + TCP_HEADER_SIZE) return null
        val version = (packet[0].toInt() ushr 4) and 0xf
        val nextHeader = packet[6].toInt() and 0xff
        if (version != 6 || nextHeader != IPPROTO_TCP) return null
        // Only accept packets sent by the peer to our address
        val source = packet.copyOfRange(8, 24)
        val destination = packet.copyOfRange(24, 40)
        if (!source.contentEquals(destinationIp) || !destination.contentEquals(sourceIp)) return null

        val sourcePort = u16(packet, IPV6_HEADER_SIZE)
        val destinationPort = u16(packet, IPV6_HEADER_SIZE + 2)
        val sequence = u32(packet, IPV6_HEADER_SIZE + 4)
        val flags = packet[IPV6_HEADER_SIZE + 13].toInt() and 0xff
        // The header length is the high nibble of byte 12 counted in 4-byte words. Example: 0x80
        // gives 32 bytes, so the payload starts at offset 72. If that offset runs past the packet,
        // the payload is empty.
        val dataOffset = ((packet[IPV6_HEADER_SIZE + 12].toInt() ushr 4) and 0xf) * 4
        val payloadOffset = IPV6_HEADER_SIZE + dataOffset
        val payload = if (payloadOffset <= packet.size) packet.copyOfRange(payloadOffset, packet.size) else ByteArray(0)
        return TcpSegment(
            sourcePort = sourcePort,
            destinationPort = destinationPort,
            sequence = sequence,
            flags = flags,
            payload = payload,
        )
    }

    private data class TcpSegment(
        val sourcePort: Int,
        val destinationPort: Int,
        val sequence: Long,
        val flags: Int,
        val payload: ByteArray,
    )

    companion object {
        /**
         * Starts at a random value from 43000 to 43999 and is shared by every connection.
         */
        private val sourcePortCounter = AtomicInteger(Random.nextInt(1000) + 43_000)

        /**
         * Maps the counter into the range 43000 to 54999. Example: counter 43500 becomes 43501,
         * and 43501 % 12000 = 7501, giving port 50501.
         */
        private fun nextSourcePort(): Int = sourcePortCounter.incrementAndGet().let { 43_000 + (it % 12_000) }
        /**
         * Largest payload that write puts in one outgoing segment.
         */
        private const val MSS = 1200
        private const val IPPROTO_TCP = 6
        private const val IPV6_HEADER_SIZE = 40
        private const val TCP_HEADER_SIZE = 20
        private const val TCP_FIN = 0x01
        private const val TCP_SYN = 0x02
        private const val TCP_RST = 0x04
        private const val TCP_PSH = 0x08
        private const val TCP_ACK = 0x10
        private const val UINT32_MASK = 0xffff_ffffL
    }
}
