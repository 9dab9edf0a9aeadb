/*
 * Runs a RemoteXPC session over HTTP/2 framing carried on a CdtunnelTcpConnection, enough to open
 * the session and read the peer-info message. connect must run first: it opens TCP, sends the
 * preface, SETTINGS and a window update, and opens streams 1 and 3 with XpcCodec wrappers. It then
 * requires the peer's first frame to be SETTINGS and acknowledges it. readPeerInfo then pulls DATA
 * frames through readNextDataFrame and readFrame, joining fragments in previousFrameData until
 * XpcCodec parses a wrapper. Every outgoing frame passes through sendFrame to tcp.write, and every
 * incoming one comes from tcp.readExact.
 */
package com.velredex.android.bridge

import java.nio.ByteBuffer
import java.nio.ByteOrder

class CdtunnelRemoteXpcClient(
    private val packetStream: CdtunnelPacketStream,
    clientAddress: String,
    serverAddress: String,
    serverPort: Int,
) : AutoCloseable {
    /**
     * The TCP link is built here but not opened; connect opens it and close closes it.
     */
    private val tcp = CdtunnelTcpConnection(packetStream, clientAddress, serverAddress, serverPort)
    /**
     * Per-stream message ids; connect sends root id 0 and leaves both counters at 1.
     */
    private var nextRootMessageId = 0L
    private var nextReplyMessageId = 0L
    /**
     * Bytes of a wrapper not yet complete; they persist across readPeerInfo calls and are cleared
     * once a wrapper parses.
     */
    private var previousFrameData = ByteArray(0)

    fun connect() {
        tcp.connect()
        // HTTP/2 connection preface, followed by our SETTINGS and a connection-level window update
        tcp.write(HTTP2_MAGIC)
        sendSettingsFrame()
        sendWindowUpdate(0, DEFAULT_WIN_SIZE_INCR)
        // Stream 1 is opened with an empty header block before any DATA is sent on it.
        sendFrame(FRAME_HEADERS, FLAG_END_HEADERS, ROOT_CHANNEL, ByteArray(0))
        // First request on the root stream: an empty dictionary with message id 0 that asks for no
        // reply.
        sendRequest(emptyMap(), wantingReply = false, streamId = ROOT_CHANNEL, messageId = nextRootMessageId)
        sendFrame(FRAME_DATA, 0, ROOT_CHANNEL, XpcCodec.emptyWrapper(flags = 0x201))
        // After this the root counter is 1; reply stream 3 is then opened the way openChannel
        // opens any stream.
        nextRootMessageId++
        openChannel(REPLY_CHANNEL, flags = 0x00400000)
        nextReplyMessageId++

        val ack = readFrame(timeoutMs = 3_000)
        if (ack.type != FRAME_SETTINGS) {
            throw IllegalStateException(
                "RemoteXPC expected SETTINGS, got type=${ack.type}.",
            )
        }
        // Acknowledges the peer's SETTINGS with an empty ACK frame on stream 0.
        sendFrame(FRAME_SETTINGS, FLAG_ACK, 0, ByteArray(0))
    }

    /**
     * Returns the first decoded dictionary that holds both Properties and Services. Each other
     * dictionary adds a summary to seen, and the 13th one throws with all the summaries. Payloads
     * that are not maps are skipped without counting, so then only a read timeout, GOAWAY or
     * RST_STREAM ends the loop.
     */
    fun readPeerInfo(): Map<String, Any?> {
        val seen = mutableListOf<String>()
        while (true) {
            // Each header or payload read may wait up to 5 seconds; frames other than DATA are
            // consumed inside.
            val frame = readNextDataFrame(timeoutMs = 5_000)
            // A wrapper may span several DATA frames; keep buffering until it parses
            val data = previousFrameData + frame.payload
            val wrapper = XpcCodec.tryParseWrapper(data)
            if (wrapper == null) {
                previousFrameData = data
                continue
            }
            previousFrameData = ByteArray(0)
            @Suppress("UNCHECKED_CAST")
            val message = wrapper.payload as? Map<String, Any?> ?: continue
            if (message.containsKey("Properties") && message.containsKey("Services")) {
                return message
            }
            // Example: an empty dictionary on stream 3 records "stream=3 keys=empty", because the
            // joined key string is blank.
            seen += "stream=${frame.streamId} keys=${message.keys.joinToString(", ").ifBlank { "empty" }}"
            if (seen.size > 12) {
                throw IllegalStateException("RemoteXPC did not return RSD peer info. Seen responses: ${seen.joinToString(" | ")}")
            }
        }
    }

    override fun close() {
        tcp.close()
    }

    /**
     * Two HTTP/2 settings, each a 2-byte id and a 4-byte value, so 12 bytes: at most 100
     * concurrent streams and an initial stream window of 1,048,576 bytes.
     */
    private fun sendSettingsFrame() {
        val payload = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
            .putShort(SETTINGS_MAX_CONCURRENT_STREAMS.toShort())
            .putInt(DEFAULT_SETTINGS_MAX_CONCURRENT_STREAMS)
            .putShort(SETTINGS_INITIAL_WINDOW_SIZE.toShort())
            .putInt(DEFAULT_SETTINGS_INITIAL_WINDOW_SIZE)
            .array()
        sendFrame(FRAME_SETTINGS, 0, 0, payload)
    }

    /**
     * Opens a stream with an empty HEADERS block, then sends a DATA frame carrying an empty
     * wrapper whose flags always have bit 0x1 set.
     */
    private fun openChannel(streamId: Int, flags: Int) {
        sendFrame(FRAME_HEADERS, FLAG_END_HEADERS, streamId, ByteArray(0))
        sendFrame(FRAME_DATA, 0, streamId, XpcCodec.emptyWrapper(flags = flags or 0x1))
    }

    /**
     * Encodes data as an XpcCodec wrapper with the given id and reply flag and sends it as one
     * DATA frame; the stream is not ended.
     */
    private fun sendRequest(data: Map<String, Any>, wantingReply: Boolean, streamId: Int, messageId: Long) {
        val wrapper = XpcCodec.createWrapper(data, messageId, wantingReply)
        sendFrame(FRAME_DATA, 0, streamId, wrapper)
    }

    /**
     * The 4-byte increment is written as given; stream id 0 credits the whole connection.
     */
    private fun sendWindowUpdate(streamId: Int, windowSize: Int) {
        val payload = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(windowSize).array()
        sendFrame(FRAME_WINDOW_UPDATE, 0, streamId, payload)
    }

    /**
     * Builds the 9-byte HTTP/2 frame header: 24-bit payload length, type, flags, then the stream
     * id with the reserved top bit cleared. Example: a 12-byte SETTINGS payload on stream 0 gives
     * 00 00 0C 04 00 00 00 00 00. Header and payload go to tcp.write as one array, which splits it
     * into segments.
     */
    private fun sendFrame(type: Int, flags: Int, streamId: Int, payload: ByteArray) {
        val header = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
            .put(((payload.size ushr 16) and 0xff).toByte())
            .put(((payload.size ushr 8) and 0xff).toByte())
            .put((payload.size and 0xff).toByte())
            .put(type.toByte())
            .put(flags.toByte())
            .putInt(streamId and 0x7fffffff)
            .array()
        tcp.write(header + payload)
    }

    /**
     * Reads until a DATA frame arrives, dropping other types such as SETTINGS or WINDOW_UPDATE,
     * and throws on GOAWAY or RST_STREAM. Only non-empty DATA on even stream ids triggers window
     * updates, one for the connection and one for the stream, each equal to the payload size.
     */
    private fun readNextDataFrame(timeoutMs: Int): H2Frame {
        while (true) {
            val frame = readFrame(timeoutMs)
            when (frame.type) {
                FRAME_DATA -> {
                    // Replenish flow-control windows for server-initiated (even) streams
                    if (frame.streamId % 2 == 0 && frame.payload.isNotEmpty()) {
                        sendWindowUpdate(0, frame.payload.size)
                        sendWindowUpdate(frame.streamId, frame.payload.size)
                    }
                    return frame
                }
                FRAME_GOAWAY, FRAME_RST_STREAM -> {
                    throw IllegalStateException("RemoteXPC stream closed: type=${frame.type}.")
                }
                else -> Unit
            }
        }
    }

    /**
     * Reads the 9-byte header, then exactly length payload bytes. Each readExact gets its own
     * timeoutMs, so one frame can take up to twice that.
     */
    private fun readFrame(timeoutMs: Int): H2Frame {
        val header = tcp.readExact(9, timeoutMs)
        val length = ((header[0].toInt() and 0xff) shl 16) or
            ((header[1].toInt() and 0xff) shl 8) or
            (header[2].toInt() and 0xff)
        val type = header[3].toInt() and 0xff
        val flags = header[4].toInt() and 0xff
        // Example: stream id bytes 80 00 00 03 give stream 3, because the reserved top bit is
        // masked off.
        val streamId = ByteBuffer.wrap(header, 5, 4).order(ByteOrder.BIG_ENDIAN).int and 0x7fffffff
        val payload = if (length == 0) ByteArray(0) else tcp.readExact(length, timeoutMs)
        return H2Frame(type, flags, streamId, payload)
    }

    private data class H2Frame(
        val type: Int,
        val flags: Int,
        val streamId: Int,
        val payload: ByteArray,
    )

    companion object {
        private val HTTP2_MAGIC = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".toByteArray(Charsets.US_ASCII)
        /**
         * Odd stream ids, as HTTP/2 uses for streams the client opens.
         */
        private const val ROOT_CHANNEL = 1
        private const val REPLY_CHANNEL = 3
        private const val SETTINGS_MAX_CONCURRENT_STREAMS = 3
        private const val SETTINGS_INITIAL_WINDOW_SIZE = 4
        private const val DEFAULT_SETTINGS_MAX_CONCURRENT_STREAMS = 100
        private const val DEFAULT_SETTINGS_INITIAL_WINDOW_SIZE = 1_048_576
        private const val DEFAULT_WIN_SIZE_INCR = 983041

        private const val FRAME_DATA = 0x0
        private const val FRAME_HEADERS = 0x1
        private const val FRAME_RST_STREAM = 0x3
        private const val FRAME_SETTINGS = 0x4
        private const val FRAME_GOAWAY = 0x7
        private const val FRAME_WINDOW_UPDATE = 0x8

        private const val FLAG_ACK = 0x1
        private const val FLAG_END_HEADERS = 0x4
    }
}
