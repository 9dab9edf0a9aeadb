package com.velredex.android.bridge

/**
 * Raw IPv6 packets through the CoreDevice tunnel, one whole packet per read.
 */
interface CdtunnelPacketStream {
    /**
     * The next packet, or an empty array when none arrives within timeoutMs.
     */
    fun readPacket(timeoutMs: Int): ByteArray

    fun sendPacket(bytes: ByteArray)
}

/**
 * The tunnel after the CDTunnel handshake: packets follow each other on the service's TLS stream,
 * each one sized by the payload length in its own 40-byte IPv6 header. A packet that is only partly
 * there when the time runs out stays buffered for the next read.
 */
internal class CdtunnelTlsPacketStream(private val tls: ByteStream) : CdtunnelPacketStream {
    override fun readPacket(timeoutMs: Int): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        val header = tls.peek(IPV6_HEADER_SIZE, timeoutMs) ?: return ByteArray(0)
        val size = IPV6_HEADER_SIZE + u16(header, 4)
        tls.peek(size, (deadline - System.currentTimeMillis()).toInt()) ?: return ByteArray(0)
        return tls.readExact(size, 0)
    }

    override fun sendPacket(bytes: ByteArray) {
        tls.write(bytes)
    }

    companion object {
        private const val IPV6_HEADER_SIZE = 40
    }
}
