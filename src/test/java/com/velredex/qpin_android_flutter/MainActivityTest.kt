/*
 * Runs the real MainActivity under Robolectric and talks to it through DartSide over the method
 * channel. The tests check the reply maps and the usbStatusChanged events the activity pushes.
 * IphoneStandIn records what reaches the phone, so tests can check locations and clears.
 * DartSide.call idles the main looper until a reply comes and allows any permission dialog unless
 * a test changes dialogAnswer.
 */
package com.velredex.qpin_android_flutter

import android.hardware.usb.UsbManager
import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DartSide
import standin.IphoneStandIn
import standin.ShadowUsbPermissionDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and DartSide.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity)
    private val usbManager = activity.getSystemService(UsbManager::class.java)
    private val bund = mapOf("lat" to 31.2304, "lng" to 121.4737, "name" to "Bund")

    @After
    fun tearDown() {
        controller.destroy()
        // Pending permission requests live in a companion-object list that outlives the test
        // instance, so they are cleared here.
        ShadowUsbPermissionDialog.reset()
    }

    private fun call(method: String, arguments: Any? = null) = dart.call(method, arguments) as Map<*, *>

    private fun attachIphone() = IphoneStandIn().also { it.attach(activity) }

    /**
     * Polls for up to 60 s, idling the main looper between checks so work posted back from other
     * threads can run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition not reached." }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun identityCarriesTheFingerprintAndPlatform() {
        val identity = call("getDeviceIdentity")
        assertTrue(identity["deviceFingerprint"].toString().matches(Regex("andfp_[0-9a-f]{64}")))
        assertEquals("android", identity["platform"])
        assertTrue(identity["osVersion"].toString().endsWith("API 35"))
    }

    @Test
    fun statusTellsNoDeviceOtherDevicesAndAnIphoneApart() {
        // allDeviceCount counts every USB device, while connected turns true only for the iPhone:
        // 0 devices at first, 1 with the non-Apple device, then 2 with the iPhone.
        assertEquals(listOf(false, 0), call("getDeviceStatus").let { listOf(it["connected"], it["allDeviceCount"]) })
        shadowOf(usbManager).addOrUpdateUsbDevice(IphoneStandIn.usbDevice("/dev/bus/usb/001/009", 0x046d, "Keyboard"), true)
        assertEquals(listOf(false, 1), call("refreshUsb").let { listOf(it["connected"], it["allDeviceCount"]) })
        attachIphone()
        val status = call("refreshUsb")
        // attachIphone grants no permission, so hasPermission is still false.
        assertEquals(listOf(true, 2, false), listOf(status["connected"], status["allDeviceCount"], status["hasPermission"]))
        assertEquals("iPhone", status["displayName"])
        assertEquals("VID 0x05AC / PID 0x12A8", status["identifier"])
    }

    @Test
    fun usbPermissionIsMissingThenRequestedThenPresent() {
        assertEquals("device_missing", call("requestUsbPermission")["code"])
        attachIphone()
        // The first request opens the dialog, which call answers with Allow, so the next request
        // finds permission already present.
        assertEquals("usb_permission_requested", call("requestUsbPermission")["code"])
        assertEquals("usb_permission_present", call("requestUsbPermission")["code"])
    }

    @Test
    fun licenseSnapshotIsKeptReadBackAndCleared() {
        // A string that is not JSON is refused, while a map is saved and read back as a JSON
        // string.
        assertFalse(dart.call("saveLocalLicense", "not json") as Boolean)
        assertTrue(dart.call("saveLocalLicense", mapOf("status" to "active", "planCode" to "pro", "activationCode" to "A-1")) as Boolean)
        assertEquals("pro", JSONObject(dart.call("loadLocalLicense") as String).getString("planCode"))
        val debug = JSONObject(dart.call("licenseStorageDebug") as String)
        assertEquals(listOf(true, true, true, true), listOf("fileExists", "noBackupExists", "prefsActive", "loadHasLicense").map(debug::getBoolean))

        val name = "qpin_license_snapshot.json"
        // With every file copy deleted, the license still loads. Even with the preferences entry
        // made unparseable, a license still loads, its status now upper-case ACTIVE.
        listOfNotNull(activity.filesDir, activity.noBackupFilesDir, activity.getExternalFilesDir(null)).forEach { File(it, name).delete() }
        assertEquals("A-1", JSONObject(dart.call("loadLocalLicense") as String).getString("activationCode"))
        activity.getSharedPreferences("qpin_license", 0).edit().putString("licenseSnapshotJson", "{").commit()
        assertEquals("ACTIVE", JSONObject(dart.call("loadLocalLicense") as String).getString("status"))

        assertEquals(true, dart.call("clearLocalLicense"))
        assertNull(dart.call("loadLocalLicense"))
    }

    @Test
    fun lockLocationNeedsCoordinatesAndADevice() {
        // No device is attached, yet missing coordinates give invalid_location, so coordinates are
        // checked before the device.
        assertEquals("invalid_location", call("lockLocation", mapOf("name" to "Bund"))["code"])
        assertEquals("device_missing", call("lockLocation", bund)["code"])
    }

    @Test
    fun closeSessionStopsTheLock() {
        val iphone = attachIphone()
        assertEquals(true, call("lockLocation", bund)["ok"])
        val closed = call("closeSession")
        assertEquals("session_closed", closed["code"])
        assertEquals(false, (closed["status"] as Map<*, *>)["locked"])
        // Only the initial lock reached the phone.
        assertEquals(listOf(31.2304 to 121.4737), iphone.locations)
    }

    @Test
    fun attachAndDetachSendUsbStatusChanged() {
        val iphone = attachIphone()
        // Idling runs what attach and detach posted to the main looper; one status event arrives
        // for each.
        shadowOf(Looper.getMainLooper()).idle()
        iphone.detach(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), dart.statusEvents.map { (it as Map<*, *>)["connected"] })
    }

    @Test
    fun lockThenClearReachTheIphone() {
        val iphone = attachIphone()
        val locked = call("lockLocation", bund)
        assertEquals("dvt_location_applied_reused", locked["code"])
        assertEquals(31.2304 to 121.4737, iphone.location)
        assertEquals(listOf(true, true, "Bund"), (locked["status"] as Map<*, *>).let { listOf(it["locked"], it["guardActive"], it["lockedName"]) })

        assertEquals("dvt_location_cleared_reused", call("clearLocation")["code"])
        assertTrue(iphone.cleared)
        assertEquals(false, call("getDeviceStatus")["locked"])
    }

    @Test
    fun permissionDialogDeniedOrBusy() {
        attachIphone()
        dart.dialogAnswer = false
        assertEquals("usb_permission_denied", call("lockLocation", bund)["code"])

        // With dialogAnswer null the dialog stays open, so lockLocation waits. A call made
        // meanwhile gets bridge_busy, and answering Allow lets the first call finish.
        dart.dialogAnswer = null
        val first = dart.send("lockLocation", bund)
        assertEquals("bridge_busy", call("clearLocation")["code"])
        dart.answerDialog(true)
        assertEquals("dvt_location_applied_reused", (dart.await(first) as Map<*, *>)["code"])
    }

    @Test
    fun guardResendsTheLockedLocation() {
        val iphone = attachIphone()
        assertEquals(true, call("lockLocation", bund)["ok"])
        // Advancing the main looper's clock by 15 s lets the guard's timer fire. waitUntil then
        // gives the resend time to reach the phone, which records the same coordinates a second
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil { iphone.locations.size == 2 }
        assertEquals(iphone.locations[0], iphone.locations[1])
    }

    @Test
    fun detachDuringALockDropsIt() {
        val iphone = attachIphone()
        assertEquals(true, call("lockLocation", bund)["ok"])
        dart.statusEvents.clear()
        iphone.detach(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // Detaching mid-lock sends exactly one event, with connection, lock and guard all reset.
        val status = dart.statusEvents.single() as Map<*, *>
        assertEquals(listOf(false, false, false), listOf(status["connected"], status["locked"], status["guardActive"]))
    }

    @Test
    fun clearDuringAGuardResendStillClears() {
        // Each reply arrives 500 ms late; a clearLocation sent right after a guard resend must
        // still reach the phone.
        val iphone = IphoneStandIn(replyDelayMs = 500).also { it.attach(activity) }
        assertEquals(true, call("lockLocation", bund)["ok"])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil { iphone.locations.size == 2 }
        assertEquals("dvt_location_cleared_reused", call("clearLocation")["code"])
        assertTrue(iphone.cleared)
    }
}
