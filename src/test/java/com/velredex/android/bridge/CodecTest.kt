/*
 * Checks the codecs and the packet reader. An XPC map survives createWrapper and tryParseWrapper,
 * and tryParseWrapper waits for whole wrappers. BinaryPlistArchiver output reads back through
 * dd-plist, and CdtunnelTlsPacketStream joins a packet split across reads.
 */
package com.velredex.android.bridge

import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.dd.plist.UID
import java.math.BigInteger
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodecTest {
    @Test
    fun xpcDictionaryRoundTrips() {
        val uuid = UUID.randomUUID()
        // Version is 7L, not 7, because decode returns every integer as a Long and map equality
        // would fail for an Int.
        val message = mapOf(
            "Services" to mapOf("dvt" to mapOf("Port" to "49300")),
            "Version" to 7L,
            "Flag" to true,
            "Ratio" to 0.5,
            "List" to listOf("a", null),
            "Data" to byteArrayOf(1, 2, 3),
            "UUID" to uuid,
        )
        val wrapper = XpcCodec.tryParseWrapper(XpcCodec.createWrapper(message, 9, wantingReply = true))!!
        assertEquals(9L, wrapper.messageId)
        // 0x1 is always set, 0x100 comes from the non-empty map and 0x10000 from wantingReply.
        assertEquals(0x10101, wrapper.flags)
        val payload = wrapper.payload as Map<*, *>
        // ByteArray equals compares references, so Data is taken out of both maps and checked with
        // assertArrayEquals.
        assertEquals(message - "Data", payload - "Data")
        assertArrayEquals(byteArrayOf(1, 2, 3), payload["Data"] as ByteArray)
    }

    @Test
    fun xpcWrapperIsNullUntilComplete() {
        val bytes = XpcCodec.createWrapper(mapOf("Key" to "value"), 1, wantingReply = false)
        assertNull(XpcCodec.tryParseWrapper(bytes.copyOf(bytes.size - 1)))
        // 10 bytes is short of the 24-byte header. The empty wrapper below parses whole with a
        // null payload because its body length is 0.
        assertNull(XpcCodec.tryParseWrapper(bytes.copyOf(10)))
        assertNull(XpcCodec.tryParseWrapper(XpcCodec.emptyWrapper(0x201))!!.payload)
    }

    private fun unarchive(bytes: ByteArray): Any {
        val archive = PropertyListParser.parse(bytes) as NSDictionary
        val objects = archive["\$objects"] as NSArray
        // A UID holds an unsigned big-endian index into $objects.
        fun resolve(uid: Any?) = objects.objectAtIndex(BigInteger(1, (uid as UID).bytes).toInt())
        val root = resolve((archive["\$top"] as NSDictionary)["root"])
        // Roots that are not dictionaries come back as plain values. Dictionaries must name
        // NSDictionary as their class and are rebuilt by zipping NS.keys with NS.objects.
        if (root !is NSDictionary) return root.toJavaObject()
        assertEquals("NSDictionary", (resolve(root["\$class"]) as NSDictionary)["\$classname"]!!.toJavaObject())
        val keys = (root["NS.keys"] as NSArray).array.map { resolve(it).toJavaObject() }
        return keys.zip((root["NS.objects"] as NSArray).array.map { resolve(it).toJavaObject() }).toMap()
    }

    @Test
    fun archivesReadBackAsTheirValues() {
        assertEquals("stopLocationSimulation", unarchive(BinaryPlistArchiver.archive("stopLocationSimulation")))
        assertEquals(31.2304, unarchive(BinaryPlistArchiver.archive(31.2304)))
        val capabilities = mapOf("com.apple.private.DTXBlockCompression" to 0, "com.apple.private.DTXConnection" to 1)
        assertEquals(capabilities, unarchive(BinaryPlistArchiver.archive(capabilities)))
    }

    @Test
    fun packetSplitAcrossReadsIsReassembled() {
        val packet = ipv6Packet(ByteArray(16), ByteArray(16) { 1 }, ByteArray(30) { it.toByte() })
        val chunks = ArrayDeque(listOf(packet.copyOf(20)))
        val stream = object : ByteStream() {
            override fun receive(timeoutMs: Int): ByteArray = chunks.removeFirstOrNull() ?: ByteArray(0)
            override fun write(bytes: ByteArray) = Unit
        }
        val packets = CdtunnelTlsPacketStream(stream)
        // Only the first 20 bytes are available, so readPacket returns an empty array. It must
        // still keep those bytes, since the next call returns the whole packet once the other two
        // chunks arrive.
        assertEquals(0, packets.readPacket(50).size)
        chunks += listOf(packet.copyOfRange(20, 50), packet.copyOfRange(50, packet.size))
        assertArrayEquals(packet, packets.readPacket(50))
    }
}
