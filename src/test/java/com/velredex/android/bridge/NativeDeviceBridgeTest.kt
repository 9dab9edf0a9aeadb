/*
 * Drives NativeDeviceBridge against Robolectric's UsbManager shadow with IphoneStandIn devices. It
 * checks the result codes and details of pairing, tunnel setup and the three-step probe. It also
 * covers refusals that come before any USB traffic, and the reuse of one open session across
 * setLocation and clearLocation.
 */
package com.velredex.android.bridge

import android.content.Context
import android.hardware.usb.UsbManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.IphoneStandIn

@RunWith(RobolectricTestRunner::class)
class NativeDeviceBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val bridge = NativeDeviceBridge(usbManager)

    /**
     * Attaches the iPhone and registers its USB device with permission granted, returning the
     * device name that the bridge calls take.
     */
    private fun attach(iphone: IphoneStandIn = IphoneStandIn()): String {
        iphone.attach(context)
        shadowOf(usbManager).addOrUpdateUsbDevice(iphone.usbDevice, true)
        return iphone.usbDevice.deviceName
    }

    @Test
    fun refreshDeviceInfoPairsOnceTrusted() {
        val result = runBlocking { bridge.refreshDeviceInfo(attach()) }
        assertEquals("lockdown_session_ready", result.code)
        assertTrue(result.ok)
        assertTrue(result.detail!!.contains("Pair: waiting for Trust (attempt 1)"))
    }

    @Test
    fun aHostTheDeviceForgotPairsAgain() {
        // Each attach() builds a new IphoneStandIn by default, so the second refresh meets a
        // device that does not hold the pairing made by the first.
        runBlocking { bridge.refreshDeviceInfo(attach()) }
        val result = runBlocking { bridge.refreshDeviceInfo(attach()) }
        assertTrue(result.ok)
        assertTrue(result.detail!!.contains("device no longer knows this host, pairing again"))
    }

    @Test
    fun startTunnelGetsTheTunnelAddresses() {
        val result = runBlocking { bridge.startTunnel(attach()) }
        assertEquals("cdtunnel_ready", result.code)
        assertTrue(result.detail!!.contains("CDTunnel: client fd7b:2f1e:a1c0::2, server fd7b:2f1e:a1c0::1"))
    }

    @Test
    fun fullModernProbePassesAllThreeSteps() {
        val result = runBlocking { bridge.runFullModernProbe(attach()) }
        assertEquals(
            listOf("lockdown_session_ready", "rsd_ready", "dvt_location_ready"),
            listOf(result.step3.code, result.step4.code, result.step5.code),
        )
    }

    @Test
    fun refusedTrustStopsAtStep3() {
        val result = runBlocking { bridge.runFullModernProbe(attach(IphoneStandIn(trustsHosts = false))) }
        // Once pairing is denied, steps 4 and 5 keep native_core_pending.
        assertEquals(listOf("pairing_denied", "native_core_pending", "native_core_pending"), listOf(result.step3.code, result.step4.code, result.step5.code))
    }

    @Test
    fun missingDevicePermissionOrUsbmuxIsRefused() {
        // A name with no device behind it gives device_missing. A device without permission is
        // refused before it is opened. With permission granted, a device built only by
        // IphoneStandIn.usbDevice and never attached gives usbmux_interface_missing.
        assertEquals("device_missing", runBlocking { bridge.refreshDeviceInfo("/dev/bus/usb/009/009") }.code)
        val unpermitted = IphoneStandIn.usbDevice("/dev/bus/usb/001/007", UsbIphoneDetector.APPLE_VENDOR_ID, "iPhone")
        shadowOf(usbManager).addOrUpdateUsbDevice(unpermitted, false)
        assertEquals("usb_permission_required", runBlocking { bridge.startTunnel(unpermitted.deviceName) }.code)
        shadowOf(usbManager).addOrUpdateUsbDevice(unpermitted, true)
        assertEquals("usbmux_interface_missing", runBlocking { bridge.setLocation(unpermitted.deviceName, 1.0, 2.0) }.code)
    }

    @Test
    fun sessionIsReusedUntilACommandFails() {
        val iphone = IphoneStandIn()
        val name = attach(iphone)
        runBlocking { bridge.setLocation(name, 1.0, 2.0) }
        // The second call reuses the first session, so USB is opened only once.
        assertEquals("dvt_location_applied_reused", runBlocking { bridge.setLocation(name, 3.0, 4.0) }.code)
        assertEquals(1, iphone.usbOpens)
        // After the USB link is closed, the next setLocation fails and is not recorded.
        // clearLocation then opens a second session, which makes usbOpens 2, yet its code still
        // ends in _reused.
        iphone.closeUsb()
        assertEquals("bridge_unhandled_set_location", runBlocking { bridge.setLocation(name, 5.0, 6.0) }.code)
        assertEquals("dvt_location_cleared_reused", runBlocking { bridge.clearLocation(name) }.code)
        assertEquals(2, iphone.usbOpens)
        assertEquals(listOf(1.0 to 2.0, 3.0 to 4.0), iphone.locations)
        assertTrue(iphone.cleared)
    }

    @Test
    fun peerInfoSlowerThanASecondStillArrives() {
        // A 1.5 s delay before peer info still yields a working session.
        val result = runBlocking { bridge.setLocation(attach(IphoneStandIn(peerInfoDelayMs = 1_500)), 1.0, 2.0) }
        assertEquals("dvt_location_applied_reused", result.code)
    }

    @Test
    fun aSessionThatFailsToOpenClosesItsUsbConnection() {
        // A 6 s delay makes opening fail, and the USB connection it had opened is closed exactly
        // once.
        val iphone = IphoneStandIn(peerInfoDelayMs = 6_000)
        assertEquals("bridge_unhandled_set_location", runBlocking { bridge.setLocation(attach(iphone), 1.0, 2.0) }.code)
        assertEquals(1, iphone.usbCloses)
    }
}
