/*
 * Collects DTX aux arguments in call order, each with a 12-byte header, and toByteArray wraps them
 * all in a 16-byte header.
 */
package com.velredex.android.bridge

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class MessageAuxBuilder {
    private val values = mutableListOf<ByteArray>()

    fun appendInt(value: Int): MessageAuxBuilder {
        // Tag 10, type 3, then the raw int: always 12 bytes.
        values += ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(10)
            .putInt(3)
            .putInt(value)
            .array()
        return this
    }

    fun appendObject(value: Any): MessageAuxBuilder {
        val data = BinaryPlistArchiver.archive(value)
        // Tag 10, type 2, then the archived length and bytes.
        values += ByteBuffer.allocate(12 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(10)
            .putInt(2)
            .putInt(data.size)
            .put(data)
            .array()
        return this
    }

    fun toByteArray(): ByteArray {
        val body = values.fold(ByteArray(0)) { acc, value -> acc + value }
        // Starts with the constant 0x1f0, then the body length. For example, two ints give a
        // 24-byte body and 40 bytes in total.
        return ByteBuffer.allocate(16 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(0x1f0)
            .putLong(body.size.toLong())
            .put(body)
            .array()
    }
}
