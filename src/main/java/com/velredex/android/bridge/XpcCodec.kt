/*
 * Encodes maps of Kotlin values into XPC wrapper bytes and parses them back. createWrapper sets
 * the flag bits and writes the payload magic and version. It then hands the map to encode, which
 * recurses through nested lists and maps into one shared stream, and wrapper prepends the 24-byte
 * header. tryParseWrapper checks the header and waits until the whole body is present; decode then
 * walks a little-endian ByteBuffer, reading each type tag and recursing. Both directions round
 * string, data and key lengths up to a multiple of 4 with align4.
 */
package com.velredex.android.bridge

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The XPC wire format that RemoteXPC carries in HTTP/2 DATA frames: a wrapper header (magic, flags,
 * body length, message id), then, when the body is not empty, the payload magic, version and one
 * object. Everything is little-endian and every object is padded to 4 bytes.
 */
object XpcCodec {
    /**
     * The header's flags and message id with the decoded body, or null when the body length is 0.
     */
    data class XpcWrapper(
        val flags: Int,
        val messageId: Long,
        val payload: Any?,
    )

    private const val WRAPPER_MAGIC = 0x29b00b92
    private const val PAYLOAD_MAGIC = 0x42133742
    private const val PAYLOAD_VERSION = 5
    /**
     * Magic and flags take 4 bytes each, and body length and message id take 8 each, so the body
     * starts at offset 24.
     */
    private const val WRAPPER_HEADER_SIZE = 24

    private const val FLAG_ALWAYS_SET = 0x1
    private const val FLAG_DATA_PRESENT = 0x100
    private const val FLAG_WANTING_REPLY = 0x10000

    private const val TYPE_NULL = 0x1000
    private const val TYPE_BOOL = 0x2000
    private const val TYPE_INT64 = 0x3000
    private const val TYPE_UINT64 = 0x4000
    private const val TYPE_DOUBLE = 0x5000
    private const val TYPE_DATA = 0x8000
    private const val TYPE_STRING = 0x9000
    private const val TYPE_UUID = 0xa000
    private const val TYPE_ARRAY = 0xe000
    private const val TYPE_DICTIONARY = 0xf000

    /**
     * A wrapper with no body, used to open and flag channels.
     */
    fun emptyWrapper(flags: Int): ByteArray = wrapper(flags, 0, ByteArray(0))

    /**
     * Flags start at 0x1, a non-empty map adds 0x100 and wantingReply adds 0x10000, giving 0x10101
     * when both apply. An empty map still gets the magic, the version and an empty dictionary as
     * its body.
     */
    fun createWrapper(data: Map<String, Any?>, messageId: Long, wantingReply: Boolean): ByteArray {
        var flags = FLAG_ALWAYS_SET
        if (data.isNotEmpty()) flags = flags or FLAG_DATA_PRESENT
        if (wantingReply) flags = flags or FLAG_WANTING_REPLY
        val body = ByteArrayOutputStream()
        body.write(le32(PAYLOAD_MAGIC))
        body.write(le32(PAYLOAD_VERSION))
        encode(data, body)
        return wrapper(flags, messageId, body.toByteArray())
    }

    /**
     * The first wrapper in bytes, or null while they don't yet hold all of it.
     */
    fun tryParseWrapper(bytes: ByteArray): XpcWrapper? {
        // Too few bytes means the caller should wait for more, but a wrong magic throws, since
        // more bytes would not help.
        if (bytes.size < WRAPPER_HEADER_SIZE) return null
        require(le32(bytes, 0) == WRAPPER_MAGIC) { "Bad XPC wrapper magic: ${le32(bytes, 0).toHex()}" }
        val bodySize = le64(bytes, 8)
        if (bytes.size < WRAPPER_HEADER_SIZE + bodySize) return null
        var payload: Any? = null
        if (bodySize > 0) {
            val body = ByteBuffer.wrap(bytes, WRAPPER_HEADER_SIZE, bodySize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            require(body.int == PAYLOAD_MAGIC) { "Bad XPC payload magic." }
            // Skips the payload version without checking it.
            body.int
            payload = decode(body)
        }
        return XpcWrapper(le32(bytes, 4), le64(bytes, 16), payload)
    }

    private fun wrapper(flags: Int, messageId: Long, body: ByteArray): ByteArray =
        le32(WRAPPER_MAGIC) + le32(flags) + le64(body.size.toLong()) + le64(messageId) + body

    private fun encode(value: Any?, out: ByteArrayOutputStream) {
        // Int and Long both go out as INT64 and decode returns a Long, so an Int does not come
        // back as an Int.
        when (value) {
            null -> out.write(le32(TYPE_NULL))
            is Boolean -> out.write(le32(TYPE_BOOL) + le32(if (value) 1 else 0))
            is Int, is Long -> out.write(le32(TYPE_INT64) + le64((value as Number).toLong()))
            is Double -> out.write(le32(TYPE_DOUBLE) + le64(value.toRawBits()))
            is String -> {
                // The NUL is counted in the length field: "abc" gives length 4 and 4 bytes, while
                // "abcd" gives length 5 and 8 bytes after padding.
                val bytes = value.toByteArray(Charsets.UTF_8) + 0
                out.write(le32(TYPE_STRING) + le32(bytes.size) + padded(bytes))
            }
            is ByteArray -> out.write(le32(TYPE_DATA) + le32(value.size) + padded(value))
            is UUID -> out.write(
                le32(TYPE_UUID) + ByteBuffer.allocate(16).putLong(value.mostSignificantBits)
                    .putLong(value.leastSignificantBits).array(),
            )
            is List<*> -> {
                val entries = ByteArrayOutputStream()
                value.forEach { encode(it, entries) }
                // Entries are built in their own stream so their size is known first. The size
                // field adds 4 for the count field; decode skips the size field and uses only the
                // count.
                out.write(le32(TYPE_ARRAY) + le32(entries.size() + 4) + le32(value.size) + entries.toByteArray())
            }
            is Map<*, *> -> {
                val entries = ByteArrayOutputStream()
                // Keys carry no type tag: just NUL-terminated UTF-8 padded to 4 bytes, as readKey
                // expects.
                value.forEach { (key, item) ->
                    entries.write(padded(key.toString().toByteArray(Charsets.UTF_8) + 0))
                    encode(item, entries)
                }
                out.write(le32(TYPE_DICTIONARY) + le32(entries.size() + 4) + le32(value.size) + entries.toByteArray())
            }
            else -> throw IllegalArgumentException("XPC cannot encode ${value.javaClass.name}.")
        }
    }

    private fun decode(buffer: ByteBuffer): Any? {
        return when (val type = buffer.int) {
            TYPE_NULL -> null
            TYPE_BOOL -> buffer.int != 0
            TYPE_INT64, TYPE_UINT64 -> buffer.long
            TYPE_DOUBLE -> buffer.double
            TYPE_STRING -> String(readPadded(buffer, buffer.int), Charsets.UTF_8).trimEnd('\u0000')
            TYPE_DATA -> readPadded(buffer, buffer.int)
            // encode wrote the UUID big-endian, ByteBuffer's default order; the order is set back
            // so later reads stay little-endian.
            TYPE_UUID -> buffer.order(ByteOrder.BIG_ENDIAN).let { big ->
                UUID(big.long, big.long).also { big.order(ByteOrder.LITTLE_ENDIAN) }
            }
            TYPE_ARRAY -> {
                buffer.int
                List(buffer.int) { decode(buffer) }
            }
            TYPE_DICTIONARY -> {
                buffer.int
                val map = linkedMapOf<String, Any?>()
                repeat(buffer.int) {
                    map[readKey(buffer)] = decode(buffer)
                }
                map
            }
            else -> throw IllegalArgumentException("Unsupported XPC type ${type.toHex()}.")
        }
    }

    /**
     * A NUL-terminated key, padded to 4 bytes.
     */
    private fun readKey(buffer: ByteBuffer): String {
        val start = buffer.position()
        var end = start
        // Absolute gets find the NUL without moving the position.
        while (buffer.get(end) != 0.toByte()) end++
        val key = String(buffer.array(), buffer.arrayOffset() + start, end - start, Charsets.UTF_8)
        // Key "Port" plus its NUL is 5 bytes, so the position moves by 8.
        buffer.position(start + align4(end - start + 1))
        return key
    }

    private fun readPadded(buffer: ByteBuffer, size: Int): ByteArray {
        val bytes = ByteArray(size)
        buffer.get(bytes)
        // Skips the zero padding so the next read starts where encode began the next object.
        buffer.position(buffer.position() + align4(size) - size)
        return bytes
    }

    private fun padded(bytes: ByteArray): ByteArray = bytes.copyOf(align4(bytes.size))

    /**
     * Adds 3 and clears the two low bits: 5 gives 8, 8 stays 8 and 0 stays 0.
     */
    private fun align4(size: Int): Int = (size + 3) and 3.inv()
}
