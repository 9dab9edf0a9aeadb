/*
 * displayName falls back from productName to manufacturerName to a fixed label, and identifier
 * builds a VID/PID text from both ids through toHex4.
 */
package com.velredex.android.bridge

data class UsbIphoneDevice(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val manufacturerName: String?,
    val productName: String?,
    val serialNumber: String?,
    val hasPermission: Boolean,
    val interfaces: List<UsbInterfaceInfo>,
) {
    val displayName: String
        get() = productName ?: manufacturerName ?: "Apple USB device"

    val identifier: String
        get() = "VID ${vendorId.toHex4()} / PID ${productId.toHex4()}"
}
