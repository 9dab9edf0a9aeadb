/*
 * Walks the iPhone connection path in ordered steps, each returning a UsbMuxProbeResult.
 * startLockdownSession opens usbmux and lockdownd and pairs or reuses a pair record. startTunnel
 * starts CoreDeviceProxy and does the CDTunnel handshake. findDvtService asks RSD over the tunnel
 * for the DVT port, and connectDvt opens the location simulation client. Each step reads fields
 * that earlier steps set, so they must run in that order on one instance. step turns a
 * ProbeFailure into a failure result carrying the log, while other exceptions reach the caller;
 * close shuts everything that was opened.
 */
package com.velredex.android.bridge

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import org.json.JSONObject

/**
 * Talks to the iPhone over one open USB connection: usbmux on the bulk endpoints, lockdownd
 * pairing and its TLS session, the CoreDeviceProxy tunnel, RSD and DVT LocationSimulation. Each
 * public call walks the path as far as it needs and returns failure results with their own codes;
 * what throws is left to the caller.
 */
class UsbMuxProbe(
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
) {
    /**
     * Every note lands here, and each result's detail is a snapshot of it, so later results repeat
     * the lines of earlier steps.
     */
    private val log = StringBuilder()
    private var mux: UsbMuxLink? = null
    private var lockdown: LockdownClient? = null
    private var material: PairingMaterial? = null
    private var tunnel: ByteStream? = null
    private var packets: CdtunnelPacketStream? = null
    private var clientAddress = ""
    private var serverAddress = ""
    private var rsdPort = 0
    private var dvtPort = 0
    private var dvt: DvtLocationSimulationClient? = null

    private class ProbeFailure(val code: String, override val message: String) : Exception(message)

    /**
     * Only the lockdown step runs; everything is closed afterwards, whatever the outcome.
     */
    fun pairWithTrust(): UsbMuxProbeResult = closing {
        step(::startLockdownSession)
    }

    fun startCoreDeviceTunnelProbe(): UsbMuxProbeResult = closing {
        // The tunnel step runs only if lockdown succeeded; otherwise the lockdown failure is
        // returned.
        step(::startLockdownSession).takeUnless { it.ok } ?: step(::startTunnel)
    }

    fun runMacStyleModernProbe(): FullUsbMuxProbeResult = closing {
        val step3 = step(::startLockdownSession)
        if (!step3.ok) return@closing FullUsbMuxProbeResult.stoppedAtStep3(step3)
        // Tunnel and RSD lookup are reported together as step 4: the tunnel's failure, or else the
        // RSD lookup's result.
        val step4 = step(::startTunnel).takeUnless { it.ok } ?: step(::findDvtService)
        if (!step4.ok) return@closing FullUsbMuxProbeResult.stoppedAtStep4(step3, step4)
        FullUsbMuxProbeResult(step3, step4, step(::connectDvt))
    }

    /**
     * On success the session owns everything opened here; its cleanup closes it.
     */
    fun openReusableDvtLocationSession(): ReusableDvtSessionOpenResult {
        // Unlike the closing wrappers, this leaves everything open on success. A failed step or
        // any exception closes everything before returning or rethrowing.
        try {
            for (next in listOf(::startLockdownSession, ::startTunnel, ::findDvtService, ::connectDvt)) {
                val result = step(next)
                if (!result.ok) {
                    close()
                    return ReusableDvtSessionOpenResult.failure(result)
                }
            }
        } catch (error: Throwable) {
            close()
            throw error
        }
        val detail = log.toString()
        return ReusableDvtSessionOpenResult.success(
            ReusableDvtLocationSession(requireNotNull(dvt), detail, ::close),
            detail,
        )
    }

    /**
     * close runs after the block, whether it returns or throws.
     */
    private inline fun <T> closing(block: () -> T): T = try {
        block()
    } finally {
        close()
    }

    /**
     * Only ProbeFailure becomes a result; IOException and other errors from the mux, TLS or
     * parsing propagate.
     */
    private fun step(block: () -> UsbMuxProbeResult): UsbMuxProbeResult = try {
        block()
    } catch (failure: ProbeFailure) {
        note("Failed: ${failure.code}")
        UsbMuxProbeResult.failure(failure.code, failure.message, log.toString())
    }

    private fun fail(code: String, message: String): Nothing = throw ProbeFailure(code, message)

    private fun note(line: String) {
        log.appendLine(line)
    }

    private fun startLockdownSession(): UsbMuxProbeResult {
        val link = openMux()
        val stream = link.connect(LOCKDOWN_PORT)
            ?: fail("usbmux_refused", "usbmux 拒绝连接 lockdownd (port $LOCKDOWN_PORT)。")
        val client = LockdownClient(stream).also { lockdown = it }
        val type = client.request(mapOf("Request" to "QueryType"))["Type"]
        note("lockdown QueryType: $type")
        if (type != LOCKDOWN_TYPE) fail("lockdown_unexpected_type", "lockdownd 返回了未知类型：$type")
        // A missing or non-map Value gives an empty map, which makes the UDID an empty string.
        @Suppress("UNCHECKED_CAST")
        val values = client.request(mapOf("Request" to "GetValue"))["Value"] as? Map<String, Any?> ?: emptyMap()
        val udid = values["UniqueDeviceID"]?.toString().orEmpty()
        note("Device: ${values["DeviceName"]} ${values["ProductType"]} iOS ${values["ProductVersion"]} UDID $udid")

        // The stored record is a (UDID, material) pair, reused only when its UDID matches this
        // device.
        val stored = PairingSessionStore.pairRecord as? Pair<*, *>
        val reused = (stored?.second as? PairingMaterial)?.takeIf { stored.first == udid }
        if (reused != null) note("Reusing pair record of HostID ${PairingSessionStore.hostId}")
        var pairing = reused ?: pair(client, udid)
        var session = client.request(startSessionRequest())
        // A reused record is retried once, with fresh pairing, after InvalidHostID. Any other
        // error, or a second error, ends the step.
        if (reused != null && session["Error"] == "InvalidHostID") {
            note("StartSession: device no longer knows this host, pairing again")
            pairing = pair(client, udid)
            session = client.request(startSessionRequest())
        }
        session["Error"]?.let { fail("lockdown_session_failed", "lockdown StartSession 失败：$it") }
        note("StartSession: SessionID ${session["SessionID"]}, SSL ${session["EnableSessionSSL"]}")
        // From here, lockdown requests run over TLS on the same mux stream, using the pairing's
        // host key and certificate.
        if (session["EnableSessionSSL"] == true) {
            client.stream = TlsByteStream(stream, tlsEngine(pairing.hostPrivateKey, pairing.hostCertificate, clientMode = true))
        }
        material = pairing
        return UsbMuxProbeResult.success(
            reason = "lockdown_session_ready",
            summary = "iPhone 已信任本机，lockdown 会话已建立。",
            detail = log.toString(),
        )
    }

    private fun openMux(): UsbMuxLink {
        // Takes the first interface matching the usbmux class, subclass and protocol, then its
        // first bulk IN and OUT endpoints.
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface).firstOrNull {
            it.interfaceClass == USBMUX_CLASS && it.interfaceSubclass == USBMUX_SUBCLASS &&
                it.interfaceProtocol == USBMUX_PROTOCOL
        } ?: fail("usbmux_interface_missing", "未找到 iPhone 的 usbmux USB 接口。")
        val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
        val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        if (input == null || output == null) fail("usbmux_interface_missing", "usbmux 接口缺少 bulk 端点。")
        // Passing true asks Android to detach any kernel driver holding the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            fail("usbmux_claim_failed", "无法占用 iPhone 的 usbmux USB 接口。")
        }
        val link = UsbMuxLink(connection, input, output).also { mux = it }
        note("usbmux interface ${usbInterface.id}, protocol version ${link.handshake()}")
        return link
    }

    /**
     * Pair asks the phone to show Trust; while it waits for the answer the request is repeated.
     */
    private fun pair(client: LockdownClient, udid: String): PairingMaterial {
        // The device's public key is needed to build the certificate set sent with Pair.
        val publicKey = client.request(mapOf("Request" to "GetValue", "Key" to "DevicePublicKey"))["Value"] as? ByteArray
            ?: fail("pairing_failed", "lockdownd 未返回 DevicePublicKey。")
        val created = PairingCertFactory.create(publicKey)
        val request = mapOf(
            "Request" to "Pair",
            "ProtocolVersion" to "2",
            "PairRecord" to mapOf(
                "DeviceCertificate" to created.deviceCertificatePem,
                "HostCertificate" to created.hostCertificatePem,
                "RootCertificate" to created.rootCertificatePem,
                "HostID" to PairingSessionStore.hostId,
                "SystemBUID" to PairingSessionStore.systemBuid,
            ),
            "PairingOptions" to mapOf("ExtendedPairingErrors" to true),
        )
        // With 30 attempts 1 s apart, the user has about 30 seconds to tap Trust; only
        // PairingDialogResponsePending leads to another attempt. Accepted material is stored with
        // the UDID for later reuse.
        repeat(PAIR_ATTEMPTS) { attempt ->
            when (val error = client.request(request)["Error"]) {
                null -> {
                    note("Pair: accepted, HostID ${PairingSessionStore.hostId}")
                    PairingSessionStore.pairRecord = udid to created
                    return created
                }
                "PairingDialogResponsePending" -> {
                    note("Pair: waiting for Trust (attempt ${attempt + 1})")
                    Thread.sleep(PAIR_RETRY_MS)
                }
                "UserDeniedPairing" -> fail("pairing_denied", "iPhone 上拒绝了信任此电脑。")
                "PasswordProtected" -> fail("pairing_password_protected", "iPhone 已锁定，请解锁后重试。")
                else -> fail("pairing_failed", "lockdown Pair 失败：$error")
            }
        }
        // Reached only when every attempt got PairingDialogResponsePending.
        fail("pairing_not_trusted", "iPhone 尚未信任此电脑，请在 iPhone 上点击“信任”后重试。")
    }

    private fun startSessionRequest() = mapOf(
        "Request" to "StartSession",
        "HostID" to PairingSessionStore.hostId,
        "SystemBUID" to PairingSessionStore.systemBuid,
    )

    private fun startTunnel(): UsbMuxProbeResult {
        // Depends on the session and pair material left by startLockdownSession.
        val client = requireNotNull(lockdown)
        val pairing = requireNotNull(material)
        val service = client.request(mapOf("Request" to "StartService", "Service" to CORE_DEVICE_PROXY))
        service["Error"]?.let { fail("service_missing", "iPhone 未提供 CoreDeviceProxy 服务：$it") }
        val port = (service["Port"] as Number).toInt()
        note("StartService $CORE_DEVICE_PROXY: port $port, SSL ${service["EnableServiceSSL"]}")
        val raw = requireNotNull(mux).connect(port)
            ?: fail("usbmux_refused", "usbmux 拒绝连接 CoreDeviceProxy (port $port)。")
        // When the device asks for it, the service connection gets its own TLS session over a new
        // mux stream.
        val stream = if (service["EnableServiceSSL"] == true) {
            TlsByteStream(raw, tlsEngine(pairing.hostPrivateKey, pairing.hostCertificate, clientMode = true))
        } else {
            raw
        }
        tunnel = stream
        val request = JSONObject().put("type", "clientHandshakeRequest").put("mtu", TUNNEL_MTU).toString().toByteArray()
        // Framed as the CDTunnel magic, a 2-byte big-endian length, then the JSON; a 300-byte
        // request carries the length bytes 0x01 0x2C.
        stream.write(CDTUNNEL_MAGIC + byteArrayOf((request.size ushr 8).toByte(), request.size.toByte()) + request)
        // The reply uses the same framing: magic and length are read first, then that many bytes
        // of JSON.
        val header = stream.readExact(CDTUNNEL_MAGIC.size + 2, READ_TIMEOUT_MS)
        if (!header.copyOf(CDTUNNEL_MAGIC.size).contentEquals(CDTUNNEL_MAGIC)) {
            fail("cdtunnel_handshake_failed", "CDTunnel 握手返回了无效数据。")
        }
        val reply = JSONObject(String(stream.readExact(u16(header, CDTUNNEL_MAGIC.size), READ_TIMEOUT_MS)))
        val parameters = reply.optJSONObject("clientParameters")
        if (reply.optString("type") != "serverHandshakeResponse" || parameters == null) {
            fail("cdtunnel_handshake_failed", "CDTunnel 握手失败：$reply")
        }
        // These addresses and the RSD port feed the IPv6 packet clients in the later steps.
        clientAddress = parameters.getString("address")
        serverAddress = reply.getString("serverAddress")
        rsdPort = reply.getInt("serverRSDPort")
        // From here on, the tunnel stream carries whole IPv6 packets.
        packets = CdtunnelTlsPacketStream(stream)
        note("CDTunnel: client $clientAddress, server $serverAddress, MTU ${parameters.optInt("mtu")}, RSD port $rsdPort")
        return UsbMuxProbeResult.success(
            reason = "cdtunnel_ready",
            summary = "CoreDevice tunnel 已建立。",
            detail = log.toString(),
        )
    }

    private fun findDvtService(): UsbMuxProbeResult {
        // The RSD client is closed as soon as the peer info is read; only the DVT port is kept.
        val peerInfo = CdtunnelRemoteXpcClient(requireNotNull(packets), clientAddress, serverAddress, rsdPort).use { rsd ->
            rsd.connect()
            rsd.readPeerInfo()
        }
        val services = peerInfo["Services"] as? Map<*, *> ?: emptyMap<String, Any?>()
        note("RSD: ${services.size} services")
        val service = services[DVT_SERVICE] as? Map<*, *>
            ?: fail("service_missing", "RSD 未列出 DVT 服务 $DVT_SERVICE。")
        // Goes through the value's text form, so any integer type in the reply gives the same
        // port.
        dvtPort = service["Port"].toString().toInt()
        note("RSD: $DVT_SERVICE on port $dvtPort")
        return UsbMuxProbeResult.success(
            reason = "rsd_ready",
            summary = "RSD / TCP tunnel 已连接，找到 DVT 服务。",
            detail = log.toString(),
        )
    }

    private fun connectDvt(): UsbMuxProbeResult {
        // Shares the tunnel's packet stream and stays open until close.
        dvt = DvtLocationSimulationClient(requireNotNull(packets), clientAddress, serverAddress, dvtPort).also { it.connect() }
        note("DVT: LocationSimulation channel open")
        return UsbMuxProbeResult.success(
            reason = "dvt_location_ready",
            summary = "DVT LocationSimulation 已连接。",
            detail = log.toString(),
        )
    }

    /**
     * Newest first: DVT, tunnel, the lockdown stream (possibly TLS over its mux stream), then
     * every remaining mux stream. Each failure is ignored so the rest still run.
     */
    private fun close() {
        runCatching { dvt?.close() }
        runCatching { tunnel?.close() }
        runCatching { lockdown?.stream?.close() }
        runCatching { mux?.close() }
    }

    private class LockdownClient(var stream: ByteStream) {
        /**
         * Adds the Label to every request and blocks for exactly one reply, so requests and
         * replies must alternate.
         */
        fun request(message: Map<String, Any>): Map<String, Any?> {
            writePlistMessage(stream, message + ("Label" to LABEL))
            return readPlistMessage(stream)
        }
    }

    companion object {
        private const val LABEL = "qpin"
        private const val LOCKDOWN_PORT = 62078
        private const val LOCKDOWN_TYPE = "com.apple.mobile.lockdown"
        private const val CORE_DEVICE_PROXY = "com.apple.internal.devicecompute.CoreDeviceProxy"
        private const val DVT_SERVICE = "com.apple.instruments.dtservicehub"
        private const val USBMUX_CLASS = 0xff
        private const val USBMUX_SUBCLASS = 0xfe
        private const val USBMUX_PROTOCOL = 2
        private const val PAIR_ATTEMPTS = 30
        private const val PAIR_RETRY_MS = 1_000L
        private const val READ_TIMEOUT_MS = 10_000
        private const val TUNNEL_MTU = 16_000
        private val CDTUNNEL_MAGIC = "CDTunnel".toByteArray(Charsets.US_ASCII)
    }
}

/**
 * lockdownd messages: a 32-bit big-endian length, then an XML plist.
 */
internal fun writePlistMessage(stream: ByteStream, message: Map<String, Any>) {
    // The length prefix counts only the XML body bytes.
    val body = NSObject.fromJavaObject(message).toXMLPropertyList().toByteArray()
    stream.write(be32(body.size) + body)
}

@Suppress("UNCHECKED_CAST")
internal fun readPlistMessage(stream: ByteStream, timeoutMs: Int = 10_000): Map<String, Any?> {
    // Reads the 4-byte length, then exactly that many bytes, each read with the same timeout.
    val size = u32(stream.readExact(4, timeoutMs), 0).toInt()
    return PropertyListParser.parse(stream.readExact(size, timeoutMs)).toJavaObject() as Map<String, Any?>
}
