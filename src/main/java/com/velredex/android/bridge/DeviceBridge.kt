/*
 * Per-device operations, each keyed by a device name and reporting a result object, plus a close
 * that does not suspend.
 */
package com.velredex.android.bridge

interface DeviceBridge {
    suspend fun refreshDeviceInfo(deviceName: String): BridgeResult
    suspend fun runFullModernProbe(deviceName: String): FullProbeResult
    suspend fun startTunnel(deviceName: String): BridgeResult
    suspend fun setLocation(deviceName: String, latitude: Double, longitude: Double): BridgeResult
    suspend fun clearLocation(deviceName: String): BridgeResult
    fun closeSession()
}
