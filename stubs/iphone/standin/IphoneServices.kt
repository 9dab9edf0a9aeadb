// Part of the iPhone stand-in (see IphoneStandIn.kt): the services behind its ports. Each
// connection runs in a thread of its own and reads a blocking pipe; every answer is computed from
// the request it got.
package standin

import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.dd.plist.UID
import com.velredex.android.bridge.ByteStream
import com.velredex.android.bridge.MessageAuxBuilder
import com.velredex.android.bridge.BinaryPlistArchiver
import com.velredex.android.bridge.TlsByteStream
import com.velredex.android.bridge.XpcCodec
import com.velredex.android.bridge.be32
import com.velredex.android.bridge.ipv6Packet
import com.velredex.android.bridge.le32
import com.velredex.android.bridge.le64
import com.velredex.android.bridge.parseIpv6
import com.velredex.android.bridge.readPlistMessage
import com.velredex.android.bridge.tcpChecksum
import com.velredex.android.bridge.tlsEngine
import com.velredex.android.bridge.u16
import com.velredex.android.bridge.writePlistMessage
import com.velredex.android.bridge.u32
import java.io.EOFException
import java.io.StringWriter
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import org.json.JSONObject

/**
 * Answers as an iPhone's lockdownd, CoreDeviceProxy tunnel, RSD and DVT service hub would, but
 * only for the requests each when lists; a real device offers far more services and requests than
 * these.
 */
internal typealias Service = (DevicePipe) -> Unit

/**
 * One connection's device end: what the host sends is pushed in, what the service writes goes out.
 */
internal class DevicePipe(private val send: (ByteArray) -> Unit) : ByteStream() {
    private val queue = LinkedBlockingQueue<ByteArray>()

    @Volatile
    private var ended = false

    fun push(bytes: ByteArray) = queue.put(bytes)

    fun end() {
        ended = true
        queue.put(ByteArray(0))
    }

    override fun receive(timeoutMs: Int): ByteArray {
        val bytes = queue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return ByteArray(0)
        if (ended && bytes.isEmpty()) throw EOFException("Connection ended.")
        return bytes
    }

    override fun write(bytes: ByteArray) = send(bytes)

    fun serve(name: String, service: Service) {
        Thread({ runCatching { service(this) } }, "iphone-$name").apply { isDaemon = true }.start()
    }
}

internal class IphoneServices(private val phone: IphoneStandIn) {
    private val servicePorts = mutableMapOf<Int, Service>(LOCKDOWN_PORT to ::lockdownd)

    @Synchronized
    fun atPort(port: Int): Service? = servicePorts[port]

    private fun lockdownd(pipe: DevicePipe) {
        var stream: ByteStream = pipe
        var session: Pair<X509Certificate, X509Certificate>? = null
        while (true) {
            val request = readPlistMessage(stream, WAIT_MS)
            var startTls = false
            val reply: Map<String, Any> = when (request["Request"]) {
                "QueryType" -> mapOf("Type" to "com.apple.mobile.lockdown")
                "GetValue" -> when (request["Key"]) {
                    null -> mapOf("Value" to deviceValues())
                    "DevicePublicKey" -> mapOf("Value" to publicKeyPem())
                    else -> mapOf("Error" to "MissingValue")
                }
                "Pair" -> pair(request)
                "StartSession" -> {
                    session = phone.trustedHosts[request["HostID"]]
                    startTls = session != null
                    if (session == null) mapOf("Error" to "InvalidHostID") else mapOf("SessionID" to UUID.randomUUID().toString(), "EnableSessionSSL" to true)
                }
                "StartService" -> {
                    val trust = session
                    when {
                        trust == null -> mapOf("Error" to "SessionInactive")
                        // Only CoreDeviceProxy can be started here, and any other service name
                        // gets InvalidService, whereas a real lockdownd starts many services.
                        request["Service"] != CORE_DEVICE_PROXY -> mapOf("Error" to "InvalidService")
                        else -> mapOf("Port" to open { tunnel(it, trust) }, "EnableServiceSSL" to true, "Service" to CORE_DEVICE_PROXY)
                    }
                }
                else -> mapOf("Error" to "UnknownRequest")
            }
            writePlistMessage(stream, reply + ("Request" to request["Request"].toString()))
            if (startTls) stream = serverTls(pipe, session!!)
        }
    }

    private fun deviceValues() = mapOf(
        "DeviceName" to "Stand-in iPhone",
        "ProductType" to "iPhone15,2",
        "ProductVersion" to "17.4",
        "UniqueDeviceID" to phone.udid,
    )

    /**
     * The device's key as lockdownd shows it: PKCS#1 in PEM.
     */
    private fun publicKeyPem(): ByteArray {
        val writer = StringWriter()
        PemWriter(writer).use {
            it.writeObject(PemObject("RSA PUBLIC KEY", SubjectPublicKeyInfo.getInstance(phone.keys.public.encoded).parsePublicKey().encoded))
        }
        return writer.toString().toByteArray()
    }

    /**
     * The first Pair from a host shows Trust and waits; the next one gets the owner's answer.
     */
    private fun pair(request: Map<String, Any?>): Map<String, Any> {
        val record = request["PairRecord"] as Map<*, *>
        val host = record["HostID"].toString()
        val factory = CertificateFactory.getInstance("X.509")
        val root = factory.generateCertificate((record["RootCertificate"] as ByteArray).inputStream()) as X509Certificate
        val deviceCertificate = factory.generateCertificate((record["DeviceCertificate"] as ByteArray).inputStream()) as X509Certificate
        return when {
            deviceCertificate.publicKey != phone.keys.public ||
                runCatching { deviceCertificate.verify(root.publicKey) }.isFailure -> mapOf("Error" to "InvalidPairRecord")
            phone.askedHosts.add(host) -> mapOf("Error" to "PairingDialogResponsePending")
            !phone.trustsHosts -> mapOf("Error" to "UserDeniedPairing")
            else -> {
                phone.trustedHosts[host] = root to deviceCertificate
                mapOf("EscrowBag" to Random.nextBytes(32))
            }
        }
    }

    /**
     * TLS as the device: its pair-record certificate; the host's must be signed by that record's root.
     */
    private fun serverTls(pipe: DevicePipe, trust: Pair<X509Certificate, X509Certificate>): TlsByteStream {
        val tls = TlsByteStream(pipe, tlsEngine(phone.keys.private, trust.second, clientMode = false))
        requireNotNull(tls.peerCertificate).verify(trust.first.publicKey)
        return tls
    }

    @Synchronized
    private fun open(service: Service): Int {
        val port = (servicePorts.keys.max() + 1).coerceAtLeast(FIRST_SERVICE_PORT)
        servicePorts[port] = service
        return port
    }

    /**
     * CoreDeviceProxy: TLS, the CDTunnel handshake, then IPv6 packets to the tunnel's TCP peer.
     */
    private fun tunnel(pipe: DevicePipe, trust: Pair<X509Certificate, X509Certificate>) {
        val tls = serverTls(pipe, trust)
        val header = tls.readExact(CDTUNNEL_MAGIC.size + 2, WAIT_MS)
        check(header.copyOf(CDTUNNEL_MAGIC.size).contentEquals(CDTUNNEL_MAGIC)) { "Not a CDTunnel handshake." }
        val request = JSONObject(String(tls.readExact(u16(header, CDTUNNEL_MAGIC.size), WAIT_MS)))
        check(request.getString("type") == "clientHandshakeRequest")
        val reply = JSONObject()
            .put("type", "serverHandshakeResponse")
            .put(
                "clientParameters",
                JSONObject().put("address", CLIENT_ADDRESS).put("netmask", "ffff:ffff:ffff:ffff::").put("mtu", request.getInt("mtu")),
            )
            .put("serverAddress", SERVER_ADDRESS)
            .put("serverRSDPort", RSD_PORT)
            .toString().toByteArray()
        tls.write(CDTUNNEL_MAGIC + byteArrayOf((reply.size ushr 8).toByte(), reply.size.toByte()) + reply)
        val peer = TunnelPeer(tls)
        try {
            while (true) {
                val ipHeader = tls.readExact(40, WAIT_MS)
                peer.onPacket(ipHeader + tls.readExact(u16(ipHeader, 4), WAIT_MS))
            }
        } finally {
            peer.connections.values.forEach { it.pipe.end() }
        }
    }

    /**
     * The device's TCP end inside the tunnel, serving RSD and the DVT service hub.
     */
    private inner class TunnelPeer(private val tls: TlsByteStream) {
        private val server = parseIpv6(SERVER_ADDRESS)
        private val client = parseIpv6(CLIENT_ADDRESS)
        val connections = mutableMapOf<Int, Connection>()

        inner class Connection(val clientPort: Int, val port: Int, var seq: Long, var ack: Long) {
            val pipe = DevicePipe(::sendData)

            // Each segment is sent once with a fixed window and never retransmitted, and the
            // host's acknowledgement numbers are not checked, unlike a real TCP stack.
            @Synchronized
            fun send(flags: Int, payload: ByteArray = ByteArray(0)) {
                val segment = ByteBuffer.allocate(20)
                    .putShort(port.toShort()).putShort(clientPort.toShort())
                    .putInt(seq.toInt()).putInt(ack.toInt())
                    .put(0x50).put(flags.toByte()).putShort(0xffff.toShort()).putInt(0)
                    .array() + payload
                val checksum = tcpChecksum(server, client, segment)
                segment[16] = (checksum ushr 8).toByte()
                segment[17] = checksum.toByte()
                seq += payload.size
                tls.write(ipv6Packet(server, client, segment))
            }

            private fun sendData(bytes: ByteArray) {
                for (start in bytes.indices step MSS) send(TCP_ACK or TCP_PSH, bytes.copyOfRange(start, minOf(bytes.size, start + MSS)))
            }
        }

        fun onPacket(packet: ByteArray) {
            if (packet[6].toInt() != 6 || !packet.copyOfRange(24, 40).contentEquals(server)) return
            val clientPort = u16(packet, 40)
            val port = u16(packet, 42)
            val sequence = u32(packet, 44)
            val flags = packet[53].toInt() and 0xff
            val payload = packet.copyOfRange(40 + ((packet[52].toInt() ushr 4) and 0xf) * 4, packet.size)
            val connection = connections[clientPort]
            // Only RST, SYN and data are acted on here: a FIN is ignored and none is ever sent,
            // where a real TCP peer would close its half of the connection.
            when {
                flags and TCP_RST != 0 -> connections.remove(clientPort)?.pipe?.end()
                flags and TCP_SYN != 0 -> {
                    val service: Service = when (port) {
                        RSD_PORT -> ::remoteServiceDiscovery
                        DVT_PORT -> ::dtxServiceHub
                        else -> {
                            Connection(clientPort, port, 0, sequence + 1).send(TCP_RST or TCP_ACK)
                            return
                        }
                    }
                    val opened = Connection(clientPort, port, Random.nextLong(0, 1L shl 31), sequence + 1)
                    connections[clientPort] = opened
                    opened.send(TCP_SYN or TCP_ACK)
                    opened.seq += 1
                    opened.pipe.serve("tcp:$port", service)
                }
                connection != null && payload.isNotEmpty() -> {
                    connection.ack = sequence + payload.size
                    connection.send(TCP_ACK)
                    connection.pipe.push(payload)
                }
            }
        }
    }

    /**
     * RSD: HTTP/2 frames carrying XPC; once the host opens its reply channel, the handshake with Services.
     */
    private fun remoteServiceDiscovery(pipe: DevicePipe) {
        check(String(pipe.readExact(HTTP2_PREFACE.length, WAIT_MS)) == HTTP2_PREFACE) { "Not HTTP/2." }
        fun frame(type: Int, flags: Int, stream: Int, payload: ByteArray) = pipe.write(
            byteArrayOf((payload.size ushr 16).toByte(), (payload.size ushr 8).toByte(), payload.size.toByte(), type.toByte(), flags.toByte()) +
                be32(stream) + payload,
        )
        frame(H2_SETTINGS, 0, 0, ByteBuffer.allocate(6).putShort(3).putInt(100).array())
        while (true) {
            val header = pipe.readExact(9, WAIT_MS)
            val length = ((header[0].toInt() and 0xff) shl 16) or u16(header, 1)
            val payload = pipe.readExact(length, WAIT_MS)
            val flags = header[4].toInt()
            if (header[3].toInt() == H2_SETTINGS && flags and 1 == 0) frame(H2_SETTINGS, 1, 0, ByteArray(0))
            val wrapper = if (header[3].toInt() == H2_DATA) XpcCodec.tryParseWrapper(payload) else null
            if (wrapper != null && wrapper.flags and XPC_INIT_HANDSHAKE != 0) {
                Thread.sleep(phone.peerInfoDelayMs)
                frame(H2_DATA, 0, 1, XpcCodec.createWrapper(peerInfo(), 0, wantingReply = false))
            }
        }
    }

    /**
     * Services lists only the DVT hub, whereas a real device's RSD handshake lists many services.
     */
    private fun peerInfo(): Map<String, Any?> = mapOf(
        "MessageType" to "Handshake",
        "MessagingProtocolVersion" to 7,
        "UUID" to UUID.nameUUIDFromBytes(phone.udid.toByteArray()),
        "Properties" to mapOf("UniqueDeviceID" to phone.udid, "ProductType" to "iPhone15,2", "OSVersion" to "17.4"),
        "Services" to mapOf(
            DVT_SERVICE to mapOf(
                "Port" to DVT_PORT.toString(),
                "Entitlement" to "com.apple.private.dt.instruments.dtservicehub",
                "Properties" to mapOf("UsesRemoteXPC" to false),
            ),
        ),
    )

    /**
     * DTX: capabilities, the LocationSimulation channel, and its two selectors.
     */
    private fun dtxServiceHub(pipe: DevicePipe) {
        val channels = mutableSetOf(0)
        var nextId = 1
        while (true) {
            val header = ByteBuffer.wrap(pipe.readExact(32, WAIT_MS)).order(ByteOrder.LITTLE_ENDIAN)
            check(header.getInt(0) == DTX_MAGIC) { "Bad DTX magic." }
            val payload = pipe.readExact(header.getInt(12), WAIT_MS)
            val identifier = header.getInt(16)
            val channel = header.getInt(24)
            val auxSize = le32(payload, 4)
            val selectorEnd = 16 + le64(payload, 8).toInt()
            val args = auxArguments(payload.copyOfRange(16, 16 + auxSize))
            val selector = if (selectorEnd > 16 + auxSize) unarchive(payload.copyOfRange(16 + auxSize, selectorEnd)) else null
            fun reply() {
                Thread.sleep(phone.replyDelayMs)
                pipe.write(dtx(identifier, 1, channel, ByteArray(16)))
            }
            when (selector) {
                "_notifyOfPublishedCapabilities:" -> {
                    val capabilities = mapOf("com.apple.private.DTXBlockCompression" to 0, "com.apple.private.DTXConnection" to 1)
                    val aux = MessageAuxBuilder().appendObject(capabilities).toByteArray()
                    val name = BinaryPlistArchiver.archive(selector)
                    pipe.write(dtx(nextId++, 0, 0, le32(2) + le32(aux.size) + le64((aux.size + name.size).toLong()) + aux + name))
                }
                "_requestChannelWithCode:identifier:" -> {
                    if (args[1] == LOCATION_SIMULATION) channels += args[0] as Int
                    reply()
                }
                "simulateLocationWithLatitude:longitude:" -> {
                    check(channel in channels) { "No channel $channel." }
                    phone.locations += (args[0] as Double) to (args[1] as Double)
                    phone.cleared = false
                    reply()
                }
                "stopLocationSimulation" -> {
                    check(channel in channels) { "No channel $channel." }
                    phone.cleared = true
                    reply()
                }
            }
        }
    }

    private fun dtx(identifier: Int, conversation: Int, channel: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(DTX_MAGIC).putInt(32).putShort(0).putShort(1).putInt(payload.size)
            .putInt(identifier).putInt(conversation).putInt(channel).putInt(0)
            .array() + payload

    /**
     * Aux entries after their 16-byte header: 10, a type, then an int (3) or an archived object (2).
     */
    private fun auxArguments(aux: ByteArray): List<Any?> {
        val values = mutableListOf<Any?>()
        var offset = 16
        while (offset < aux.size) {
            when (val type = le32(aux, offset + 4)) {
                3 -> values += le32(aux, offset + 8).also { offset += 12 }
                2 -> {
                    val size = le32(aux, offset + 8)
                    values += unarchive(aux.copyOfRange(offset + 12, offset + 12 + size))
                    offset += 12 + size
                }
                else -> error("Unknown aux type $type.")
            }
        }
        return values
    }

    /**
     * The root object of an NSKeyedArchiver plist, for the strings and numbers DTX sends here.
     */
    private fun unarchive(bytes: ByteArray): Any? {
        val archive = PropertyListParser.parse(bytes) as NSDictionary
        val root = (archive["\$top"] as NSDictionary)["root"] as UID
        return (archive["\$objects"] as NSArray).objectAtIndex(BigInteger(1, root.bytes).toInt()).toJavaObject()
    }

    companion object {
        const val LOCKDOWN_PORT = 62078
        const val FIRST_SERVICE_PORT = 62100
        const val RSD_PORT = 58783
        const val DVT_PORT = 49300
        const val CLIENT_ADDRESS = "fd7b:2f1e:a1c0::2"
        const val SERVER_ADDRESS = "fd7b:2f1e:a1c0::1"
        const val CORE_DEVICE_PROXY = "com.apple.internal.devicecompute.CoreDeviceProxy"
        const val DVT_SERVICE = "com.apple.instruments.dtservicehub"
        const val LOCATION_SIMULATION = "com.apple.instruments.server.services.LocationSimulation"
        const val HTTP2_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"
        const val H2_DATA = 0
        const val H2_SETTINGS = 4
        const val XPC_INIT_HANDSHAKE = 0x400000
        const val DTX_MAGIC = 0x1F3D5B79
        const val TCP_SYN = 0x02
        const val TCP_RST = 0x04
        const val TCP_PSH = 0x08
        const val TCP_ACK = 0x10
        const val MSS = 1200
        const val WAIT_MS = Int.MAX_VALUE / 2
        val CDTUNNEL_MAGIC = "CDTunnel".toByteArray()
    }
}
