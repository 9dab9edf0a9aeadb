/*
 * Builds and reads the raw bytes of IPv6/TCP traffic in user space. ipv6Packet puts a fixed
 * 40-byte IPv6 header in front of a payload, and tcpChecksum gives the value a TCP segment needs
 * before it is wrapped. tcpChecksum runs internetChecksum over a pseudo-header followed by the
 * segment. The other helpers turn IPv6 text into 16 bytes and read or write big- and little-endian
 * integers at given offsets.
 */
package com.velredex.android.bridge

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

// Builds an IPv6 packet: version 6, next header TCP (6), hop limit 64.
internal fun ipv6Packet(
    source: ByteArray,
    destination: ByteArray,
    payload: ByteArray,
): ByteArray = ByteBuffer.allocate(40 + payload.size)
    .order(ByteOrder.BIG_ENDIAN)
    .putInt(0x60000000)
    .putShort(payload.size.toShort())
    .put(6)
    .put(64)
    .put(source)
    .put(destination)
    .put(payload)
    .array()

// Checksum over the IPv6 pseudo-header followed by the TCP segment.
internal fun tcpChecksum(source: ByteArray, destination: ByteArray, tcp: ByteArray): Int {
    // Pseudo-header layout: 16-byte source, 16-byte destination, 32-bit segment length, three zero
    // bytes, then next header 6, so 40 bytes plus the segment. Per the TCP standard, the segment's
    // checksum field must be zero here for the result to be the value to store.
    val pseudo = ByteBuffer.allocate(40 + tcp.size)
        .order(ByteOrder.BIG_ENDIAN)
        .put(source)
        .put(destination)
        .putInt(tcp.size)
        .put(byteArrayOf(0, 0, 0))
        .put(6)
        .put(tcp)
        .array()
    return internetChecksum(pseudo)
}

/**
 * Ones'-complement sum of 16-bit big-endian words.
 */
private fun internetChecksum(bytes: ByteArray): Int {
    var sum = 0L
    var index = 0
    while (index + 1 < bytes.size) {
        sum += ((bytes[index].toInt() and 0xff) shl 8) or (bytes[index + 1].toInt() and 0xff)
        // Folds carries back in after each add, e.g. 0x1fffe becomes 0x1 + 0xfffe = 0xffff.
        while (sum > 0xffff) sum = (sum ushr 16) + (sum and 0xffff)
        index += 2
    }
    // An odd trailing byte counts as the high byte of a word whose low byte is zero.
    if (index < bytes.size) sum += (bytes[index].toInt() and 0xff) shl 8
    while (sum > 0xffff) sum = (sum ushr 16) + (sum and 0xffff)
    // Empty or all-zero input gives 0xffff.
    return (sum.inv() and 0xffff).toInt()
}

internal fun parseIpv6(value: String): ByteArray {
    // Drops any "%scope" suffix first. A hostname is resolved, and an IPv4 literal gives 4 bytes,
    // which fails the check below.
    val bytes = InetAddress.getByName(value.substringBefore("%").lowercase(Locale.US)).address
    require(bytes.size == 16) { "Expected IPv6 address, got $value" }
    return bytes
}

/**
 * Masking makes the value unsigned, e.g. bytes FF FF give 65535, not -1.
 */
internal fun u16(bytes: ByteArray, offset: Int): Int =
    ByteBuffer.wrap(bytes, offset, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff

internal fun u32(bytes: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xffff_ffffL

internal fun le32(value: Int): ByteArray = ByteBuffer.allocate(4)
    .order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

internal fun le64(value: Long): ByteArray = ByteBuffer.allocate(8)
    .order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()

internal fun le32(bytes: ByteArray, offset: Int): Int =
    ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

internal fun le64(bytes: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long

/**
 * No padding is added, e.g. 255 gives "0xFF".
 */
internal fun Int.toHex(): String = "0x${toString(16).uppercase(Locale.US)}"
