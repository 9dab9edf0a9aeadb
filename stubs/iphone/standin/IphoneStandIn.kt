// Stand-in for an iPhone on the USB port (no device can be attached here). It is listed in
// UsbManager with Apple's vendor id and a usbmux interface, and answers what it receives over the
// bulk endpoints as the device does: usbmux, lockdownd with Trust and TLS, CoreDeviceProxy/CDTunnel
// with an IPv6/TCP peer, RSD over HTTP/2 and XPC, and DTX LocationSimulation (IphoneServices.kt).
// It records the location it was told and that it was cleared.
package standin

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.velredex.android.bridge.UsbIphoneDetector
import com.velredex.android.bridge.UsbMuxLink
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

class IphoneStandIn(
    /**
     * What the owner answers when the phone asks whether to trust a new host.
     */
    internal val trustsHosts: Boolean = true,
    /**
     * How long the phone takes to send RSD's peer info.
     */
    internal val peerInfoDelayMs: Long = 0,
    /**
     * How long the phone takes to answer a DTX message that wants a reply.
     */
    internal val replyDelayMs: Long = 0,
) {
    val udid = "00008110-000A1B2C3D4E5F60"
    internal val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val usbDevice = usbDevice("/dev/bus/usb/001/002", UsbIphoneDetector.APPLE_VENDOR_ID, "iPhone", usbmux = true)

    /**
     * HostID → the pair record's root and device certificates.
     */
    internal val trustedHosts = Collections.synchronizedMap(mutableMapOf<String, Pair<X509Certificate, X509Certificate>>())
    internal val askedHosts = Collections.synchronizedSet(mutableSetOf<String>())
    val locations: MutableList<Pair<Double, Double>> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var cleared = false
        internal set

    val location: Pair<Double, Double>?
        get() = if (cleared) null else locations.lastOrNull()

    internal val services = IphoneServices(this)
    private var mux = DeviceMux()

    fun attach(context: Context) {
        attached = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    fun detach(context: Context) {
        closeUsb()
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(usbDevice)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    /**
     * How many USB connections the host has opened to the phone.
     */
    @Volatile
    var usbOpens = 0
        private set

    /**
     * How many of them the host has closed.
     */
    @Volatile
    var usbCloses = 0
        internal set

    /**
     * A new UsbDeviceConnection: the host starts usbmux over from its version packet.
     */
    internal fun openUsb() {
        usbOpens++
        closeUsb()
        mux = DeviceMux()
    }

    internal fun closeUsb() {
        mux.close()
    }

    internal fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            mux.fromHost(buffer.copyOfRange(offset, offset + length))
            length
        } else {
            mux.toHost(buffer, offset, length, timeout)
        }
    }

    /**
     * The device end of usbmux: it answers the version, accepts connections to served ports.
     */
    private inner class DeviceMux {
        private var version = 0
        private var txSeq = 0
        private var inbound = ByteArray(0)
        private val outbound = LinkedBlockingQueue<ByteArray>()
        private var leftover = ByteArray(0)
        private val connections = mutableMapOf<Int, DevicePipe>()

        @Synchronized
        fun fromHost(bytes: ByteArray) {
            inbound += bytes
            while (inbound.size >= UsbMuxLink.MUX_HEADER_V1) {
                val length = ByteBuffer.wrap(inbound, 4, 4).int
                if (inbound.size < length) return
                val headerSize = if (version >= 2) UsbMuxLink.MUX_HEADER_V2 else UsbMuxLink.MUX_HEADER_V1
                val protocol = ByteBuffer.wrap(inbound, 0, 4).int
                val body = inbound.copyOfRange(headerSize, length)
                inbound = inbound.copyOfRange(length, inbound.size)
                when (protocol) {
                    UsbMuxLink.PROTO_VERSION -> {
                        send(UsbMuxLink.PROTO_VERSION, ByteBuffer.allocate(12).putInt(2).putInt(0).putInt(0).array())
                        version = 2
                    }
                    UsbMuxLink.PROTO_TCP -> onTcp(body)
                }
            }
        }

        private fun onTcp(body: ByteArray) {
            val header = ByteBuffer.wrap(body)
            val hostPort = header.short.toInt() and 0xffff
            val devicePort = header.short.toInt() and 0xffff
            val hostSeq = header.int
            header.int
            header.get()
            val flags = header.get().toInt()
            val payload = body.copyOfRange(UsbMuxLink.TCP_HEADER_SIZE, body.size)
            val pipe = connections[hostPort]
            when {
                flags and UsbMuxLink.TH_RST != 0 -> connections.remove(hostPort)?.end()
                flags and UsbMuxLink.TH_SYN != 0 -> {
                    val service = services.atPort(devicePort)
                    if (service == null) {
                        sendTcp(devicePort, hostPort, UsbMuxLink.TH_RST or UsbMuxLink.TH_ACK, hostSeq + 1)
                        return
                    }
                    val opened = DevicePipe { data -> sendTcp(devicePort, hostPort, UsbMuxLink.TH_ACK, 0, data) }
                    connections[hostPort] = opened
                    sendTcp(devicePort, hostPort, UsbMuxLink.TH_SYN or UsbMuxLink.TH_ACK, hostSeq + 1)
                    opened.serve("usbmux:$devicePort", service)
                }
                payload.isNotEmpty() -> pipe?.push(payload)
            }
        }

        private fun sendTcp(sourcePort: Int, destinationPort: Int, flags: Int, ack: Int, payload: ByteArray = ByteArray(0)) {
            val header = ByteBuffer.allocate(UsbMuxLink.TCP_HEADER_SIZE)
                .putShort(sourcePort.toShort())
                .putShort(destinationPort.toShort())
                .putInt(0)
                .putInt(ack)
                .put(0x50)
                .put(flags.toByte())
                .putShort(512)
                .putInt(0)
                .array()
            send(UsbMuxLink.PROTO_TCP, header + payload)
        }

        @Synchronized
        private fun send(protocol: Int, payload: ByteArray) {
            val header = if (protocol == UsbMuxLink.PROTO_VERSION) {
                ByteBuffer.allocate(UsbMuxLink.MUX_HEADER_V1).putInt(protocol).putInt(UsbMuxLink.MUX_HEADER_V1 + payload.size).array()
            } else {
                ByteBuffer.allocate(UsbMuxLink.MUX_HEADER_V2).putInt(protocol).putInt(UsbMuxLink.MUX_HEADER_V2 + payload.size)
                    .putInt(UsbMuxLink.MUX_MAGIC).putShort((txSeq++).toShort()).putShort(0).array()
            }
            outbound.put(header + payload)
        }

        fun toHost(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (leftover.isEmpty()) {
                leftover = outbound.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            }
            val count = minOf(length, leftover.size)
            leftover.copyInto(buffer, offset, 0, count)
            leftover = leftover.copyOfRange(count, leftover.size)
            return count
        }

        @Synchronized
        fun close() {
            connections.values.forEach(DevicePipe::end)
            connections.clear()
        }
    }

    companion object {
        /**
         * The stand-in that the next UsbDeviceConnection reaches.
         */
        @Volatile
        var attached: IphoneStandIn? = null

        /**
         * A USB device as UsbManager lists it; with usbmux, it has the iPhone's mux interface.
         */
        fun usbDevice(name: String, vendorId: Int, product: String, usbmux: Boolean = false): UsbDevice {
            val interfaces = if (usbmux) {
                arrayOf(
                    UsbInterface(1, 0, "Apple USB Multiplexor", 0xff, 0xfe, 2).apply {
                        setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0)))
                    },
                )
            } else {
                emptyArray()
            }
            val configuration = UsbConfiguration(1, null, 0xc0, 250).apply { setInterfaces(interfaces) }
            val serial = object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "standin-$vendorId"
            }
            return UsbDevice.Builder(
                name, vendorId, 0x12a8, 0, 0, 0, if (vendorId == UsbIphoneDetector.APPLE_VENDOR_ID) "Apple Inc." else null, product, "17.4",
                arrayOf(configuration), null, false, false, false, false, false,
            ).build(serial)
        }
    }
}
