package com.velredex.android.bridge

/**
 * The first Apple device found is the one every command targets.
 */
data class UsbScanResult(
    val scannedDeviceCount: Int,
    val appleDevices: List<UsbIphoneDevice>,
) {
    val allDeviceCount: Int
        get() = scannedDeviceCount

    val selectedDevice: UsbIphoneDevice?
        get() = appleDevices.firstOrNull()
}
