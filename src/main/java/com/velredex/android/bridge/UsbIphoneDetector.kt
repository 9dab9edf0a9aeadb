/*
 * Lists attached USB devices through UsbManager, keeps those whose vendor id equals
 * APPLE_VENDOR_ID, and snapshots each into a UsbIphoneDevice with its interfaces and endpoints.
 * scan is the only public entry point. toIphoneDevice walks interfaces by index, then each
 * interface's endpoints by index, and toEndpointInfo maps platform constants to string labels.
 * Descriptor strings that throw SecurityException become null, so scan still returns for devices
 * without permission.
 */
package com.velredex.android.bridge

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

class UsbIphoneDetector(
    context: Context,
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    fun scan(): UsbScanResult {
        // deviceList is a map, and toList copies its values so that the count and the filter work
        // on the same snapshot.
        val devices = usbManager.deviceList.values.toList()
        val appleDevices = devices
            .filter { it.vendorId == APPLE_VENDOR_ID }
            .map(::toIphoneDevice)

        // scannedDeviceCount counts every attached device, not only Apple ones; for example, 3
        // attached devices with 1 from Apple give 3 and a one-item list.
        return UsbScanResult(
            scannedDeviceCount = devices.size,
            appleDevices = appleDevices,
        )
    }

    private fun toIphoneDevice(device: UsbDevice): UsbIphoneDevice {
        return UsbIphoneDevice(
            deviceName = device.deviceName,
            vendorId = device.vendorId,
            productId = device.productId,
            manufacturerName = device.safeManufacturerName(),
            productName = device.safeProductName(),
            serialNumber = device.safeSerialNumber(),
            hasPermission = usbManager.hasPermission(device),
            interfaces = (0 until device.interfaceCount).map { index ->
                val usbInterface = device.getInterface(index)
                UsbInterfaceInfo(
                    id = usbInterface.id,
                    interfaceClass = usbInterface.interfaceClass,
                    interfaceSubclass = usbInterface.interfaceSubclass,
                    interfaceProtocol = usbInterface.interfaceProtocol,
                    endpoints = (0 until usbInterface.endpointCount).map { endpointIndex ->
                        usbInterface.getEndpoint(endpointIndex).toEndpointInfo()
                    },
                )
            },
        )
    }

    private fun UsbEndpoint.toEndpointInfo(): UsbEndpointInfo {
        return UsbEndpointInfo(
            address = address,
            direction = when (direction) {
                UsbConstants.USB_DIR_IN -> "IN"
                UsbConstants.USB_DIR_OUT -> "OUT"
                else -> "UNKNOWN"
            },
            type = when (type) {
                UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
                UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
                UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                else -> "UNKNOWN"
            },
            maxPacketSize = maxPacketSize,
        )
    }

    /**
     * Each safe getter turns a SecurityException into null; any other exception still propagates.
     */
    private fun UsbDevice.safeManufacturerName(): String? {
        return try {
            manufacturerName
        } catch (_: SecurityException) {
            null
        }
    }

    private fun UsbDevice.safeProductName(): String? {
        return try {
            productName
        } catch (_: SecurityException) {
            null
        }
    }

    private fun UsbDevice.safeSerialNumber(): String? {
        return try {
            serialNumber
        } catch (_: SecurityException) {
            null
        }
    }

    companion object {
        const val APPLE_VENDOR_ID = 0x05AC
    }
}
