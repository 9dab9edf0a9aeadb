/*
 * Connects Android USB host access to a device-side probe. Each operation looks up the USB device
 * by name, checks permission, opens a connection and hands it to UsbMuxProbe, then turns the probe
 * outcome or any exception into a BridgeResult. refreshDeviceInfo, runFullModernProbe and
 * startTunnel close their connection when the probe returns or throws. Location commands instead
 * share one cached DVT location session and its open connection in activeSession, reused across
 * calls for the same device name and replaced when the name changes or the device disappears or
 * loses permission. setLocation and clearLocation run under commandMutex, and an exception from
 * either command discards the cached session.
 */
package com.velredex.android.bridge

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeDeviceBridge(
    private val usbManager: UsbManager,
) : DeviceBridge {
    /**
     * Pairs the cached location session with the connection it runs over and the device name it
     * was opened for, so both can be closed together and reuse can be limited to that name.
     */
    private data class ActiveDvtSession(
        val deviceName: String,
        val connection: UsbDeviceConnection,
        val session: ReusableDvtLocationSession,
    )

    /**
     * Serializes setLocation and clearLocation so two commands never reuse, replace or close
     * activeSession at the same time.
     */
    private val commandMutex = Mutex()
    /**
     * Null when no location session is open; set only by reusableSession after a successful open
     * and cleared by closeActiveSession.
     */
    private var activeSession: ActiveDvtSession? = null

    /**
     * Runs the pairing probe over a connection opened just for this call; runBridgeSafely turns
     * any throw into a bridge_unhandled_pair_with_trust failure.
     */
    override suspend fun refreshDeviceInfo(deviceName: String): BridgeResult = withContext(Dispatchers.IO) {
        runBridgeSafely("pair_with_trust") {
            // deviceList is keyed by device name, so a missing key means the device is no longer
            // attached.
            val device = usbManager.deviceList[deviceName]
                ?: return@runBridgeSafely BridgeResult.failure(
                    code = "device_missing",
                    message = "iPhone USB device is no longer connected.",
                )
            if (!usbManager.hasPermission(device)) {
                return@runBridgeSafely BridgeResult.failure(
                    code = "usb_permission_required",
                    message = "Android USB permission is required before lockdown pairing.",
                )
            }
            val connection = usbManager.openDevice(device)
                ?: return@runBridgeSafely BridgeResult.failure(
                    code = "usb_open_failed",
                    message = "Android opened the USB permission dialog, but the device connection could not be opened.",
                )
            try {
                UsbMuxProbe(device, connection).pairWithTrust().toBridgeResult()
            } finally {
                connection.close()
            }
        }
    }

    /**
     * Failures before the probe runs are reported in the step 3 slot, and the outer catch stands
     * in for runBridgeSafely because this method returns FullProbeResult rather than BridgeResult.
     */
    override suspend fun runFullModernProbe(deviceName: String): FullProbeResult = withContext(Dispatchers.IO) {
        try {
            val device = usbManager.deviceList[deviceName]
                ?: return@withContext FullProbeResult.stoppedAtStep3(
                    BridgeResult.failure(
                        code = "device_missing",
                        message = "iPhone USB device is no longer connected.",
                    ),
                )
            if (!usbManager.hasPermission(device)) {
                return@withContext FullProbeResult.stoppedAtStep3(
                    BridgeResult.failure(
                        code = "usb_permission_required",
                        message = "Android USB permission is required before lockdown pairing.",
                    ),
                )
            }
            val connection = usbManager.openDevice(device)
                ?: return@withContext FullProbeResult.stoppedAtStep3(
                    BridgeResult.failure(
                        code = "usb_open_failed",
                        message = "Android opened the USB permission dialog, but the device connection could not be opened.",
                    ),
                )
            // The probe result is captured first so the connection can be closed in finally before
            // the three step outcomes are mapped.
            val result = try {
                UsbMuxProbe(device, connection).runMacStyleModernProbe()
            } finally {
                connection.close()
            }
            FullProbeResult(
                step3 = result.step3.toBridgeResult(),
                step4 = result.step4.toBridgeResult(),
                step5 = result.step5.toBridgeResult(),
            )
        } catch (error: Throwable) {
            FullProbeResult.stoppedAtStep3(
                BridgeResult.failure(
                    code = "bridge_unhandled_full_probe",
                    message = "Android bridge 未处理异常: ${error.javaClass.simpleName}",
                    detail = error.stackTraceString(),
                ),
            )
        }
    }

    /**
     * withOpenDevice handles lookup, permission check, open and close; only the tunnel probe call
     * is specific to this operation.
     */
    override suspend fun startTunnel(deviceName: String): BridgeResult = withContext(Dispatchers.IO) {
        runBridgeSafely("start_tunnel") {
            withOpenDevice(deviceName) { device, connection ->
                UsbMuxProbe(device, connection).startCoreDeviceTunnelProbe().toBridgeResult()
            }
        }
    }

    override suspend fun setLocation(deviceName: String, latitude: Double, longitude: Double): BridgeResult = withContext(Dispatchers.IO) {
        commandMutex.withLock {
            runBridgeSafely("set_location") {
                // Either reuses the cached session for this device or opens and caches a new one;
                // if opening fails, the else branch passes the probe's failure result through
                // unchanged.
                val opened = reusableSession(deviceName)
                if (opened.ok && opened.session != null) {
                    try {
                        opened.session.set(latitude, longitude)
                    } catch (error: Throwable) {
                        // The cached session is discarded so the next command opens a fresh one
                        // instead of reusing it; rethrowing lets runBridgeSafely report
                        // bridge_unhandled_set_location.
                        closeActiveSession()
                        throw error
                    }
                    BridgeResult.success(
                        code = "dvt_location_applied_reused",
                        message = "DVT LocationSimulation 定位指令已发送。",
                        detail = buildString {
                            appendLine("Command used reusable DVT session.")
                            // Six decimals, e.g. 31.2 prints as 31.200000; String.format uses the
                            // default locale.
                            appendLine("Target: %.6f, %.6f".format(latitude, longitude))
                            // Caps the session detail at 2,200 characters to keep the result
                            // detail bounded.
                            appendLine(opened.session.detail.take(2_200))
                        },
                    )
                } else {
                    opened.result.toBridgeResult()
                }
            }
        }
    }

    /**
     * Mirrors setLocation with clear() instead of set(), including discarding the cached session
     * when the command throws.
     */
    override suspend fun clearLocation(deviceName: String): BridgeResult = withContext(Dispatchers.IO) {
        commandMutex.withLock {
            runBridgeSafely("clear_location") {
                val opened = reusableSession(deviceName)
                if (opened.ok && opened.session != null) {
                    try {
                        opened.session.clear()
                    } catch (error: Throwable) {
                        closeActiveSession()
                        throw error
                    }
                    BridgeResult.success(
                        code = "dvt_location_cleared_reused",
                        message = "DVT LocationSimulation 清除定位指令已发送。",
                        detail = buildString {
                            appendLine("Command used reusable DVT session.")
                            appendLine(opened.session.detail.take(2_200))
                        },
                    )
                } else {
                    opened.result.toBridgeResult()
                }
            }
        }
    }

    /**
     * Releases the cached location session and its connection; a later setLocation or
     * clearLocation opens a new one.
     */
    override fun closeSession() {
        closeActiveSession()
    }

    /**
     * The connection exists only for the duration of block and is closed afterwards, whether block
     * returns or throws, so block must not keep it.
     */
    private fun withOpenDevice(
        deviceName: String,
        block: (UsbDevice, UsbDeviceConnection) -> BridgeResult,
    ): BridgeResult {
        val device = usbManager.deviceList[deviceName]
            ?: return BridgeResult.failure(
                code = "device_missing",
                message = "iPhone USB device is no longer connected.",
            )
        if (!usbManager.hasPermission(device)) {
            return BridgeResult.failure(
                code = "usb_permission_required",
                message = "Android USB permission is required before talking to iPhone services.",
            )
        }
        val connection = usbManager.openDevice(device)
            ?: return BridgeResult.failure(
                code = "usb_open_failed",
                message = "Android opened the USB permission dialog, but the device connection could not be opened.",
            )
        return try {
            block(device, connection)
        } finally {
            connection.close()
        }
    }

    // Keeps the DVT session and its USB connection open between commands for the same device.
    private fun reusableSession(deviceName: String): ReusableDvtSessionOpenResult {
        // Reuse requires the same name and a device that is still listed with permission. For
        // example, a session cached for one name followed by a command for another name is closed
        // and a new one is opened.
        val active = activeSession
        if (active != null && active.deviceName == deviceName) {
            val device = usbManager.deviceList[deviceName]
            if (device != null && usbManager.hasPermission(device)) {
                return ReusableDvtSessionOpenResult.success(
                    active.session,
                    buildString {
                        appendLine("Reused active Android bridge session.")
                        appendLine(active.session.detail.take(2_200))
                    },
                )
            }
            // The device is gone or its permission was revoked, so the stale session is closed
            // before the fresh open below, which then usually fails with device_missing or
            // usb_permission_required.
            closeActiveSession()
        } else if (active != null) {
            closeActiveSession()
        }

        val device = usbManager.deviceList[deviceName]
            ?: return ReusableDvtSessionOpenResult.failure(
                UsbMuxProbeResult.failure(
                    code = "device_missing",
                    message = "iPhone USB device is no longer connected.",
                ),
            )
        if (!usbManager.hasPermission(device)) {
            return ReusableDvtSessionOpenResult.failure(
                UsbMuxProbeResult.failure(
                    code = "usb_permission_required",
                    message = "Android USB permission is required before talking to iPhone services.",
                ),
            )
        }
        val connection = usbManager.openDevice(device)
            ?: return ReusableDvtSessionOpenResult.failure(
                UsbMuxProbeResult.failure(
                    code = "usb_open_failed",
                    message = "Android opened the USB permission dialog, but the device connection could not be opened.",
                ),
            )
        // If opening throws, the connection is not yet owned by activeSession, so it is closed
        // here; close errors are swallowed so the original exception propagates.
        val result = try {
            UsbMuxProbe(device, connection).openReusableDvtLocationSession()
        } catch (error: Throwable) {
            runCatching { connection.close() }
            throw error
        }
        // On success the connection stays open and activeSession owns it; on failure nothing holds
        // it, so it is closed now.
        if (result.ok && result.session != null) {
            activeSession = ActiveDvtSession(
                deviceName = deviceName,
                connection = connection,
                session = result.session,
            )
        } else {
            runCatching { connection.close() }
        }
        return result
    }

    /**
     * Each close is wrapped separately, so a failing session close still lets the connection
     * close, and activeSession is cleared either way.
     */
    private fun closeActiveSession() {
        activeSession?.let { active ->
            runCatching { active.session.close() }
            runCatching { active.connection.close() }
        }
        activeSession = null
    }

    /**
     * Maps ok onto success or failure and keeps code, message and detail unchanged.
     */
    private fun UsbMuxProbeResult.toBridgeResult(): BridgeResult {
        return if (ok) {
            BridgeResult.success(code = code, message = message, detail = detail)
        } else {
            BridgeResult.failure(code = code, message = message, detail = detail)
        }
    }

    /**
     * Converts any Throwable from block into a failure whose code is bridge_unhandled_ plus
     * operation, e.g. set_location gives bridge_unhandled_set_location, carrying the exception's
     * simple class name and stack trace.
     */
    private fun runBridgeSafely(
        operation: String,
        block: () -> BridgeResult,
    ): BridgeResult {
        return try {
            block()
        } catch (error: Throwable) {
            BridgeResult.failure(
                code = "bridge_unhandled_$operation",
                message = "Android bridge 未处理异常: ${error.javaClass.simpleName}",
                detail = error.stackTraceString(),
            )
        }
    }

    /**
     * Renders the full trace through printStackTrace, then keeps only the first 4,000 characters.
     */
    private fun Throwable.stackTraceString(): String {
        val writer = StringWriter()
        printStackTrace(PrintWriter(writer))
        return writer.toString().take(4_000)
    }
}
