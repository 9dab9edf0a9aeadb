// Part of the iPhone stand-in: Robolectric's own shadow of UsbDeviceConnection writes every
// bulkTransfer, IN endpoints too, into one pipe and never reads. This one hands OUT transfers to the
// attached stand-in and fills IN transfers with what it answers.
package standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowIphoneUsbDeviceConnection : ShadowUsbDeviceConnection() {
    private var iphone: IphoneStandIn? = null

    @Implementation
    protected fun __constructor__(device: UsbDevice) {
        iphone = IphoneStandIn.attached?.takeIf { it.usbDevice == device }?.also(IphoneStandIn::openUsb)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        iphone?.transfer(endpoint, buffer, offset, length, timeout) ?: -1

    @Implementation
    protected fun close() {
        iphone?.apply { usbCloses++ }?.closeUsb()
        iphone = null
    }
}
