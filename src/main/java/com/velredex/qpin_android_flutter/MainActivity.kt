/*
 * Hosts the Flutter UI and answers its method-channel calls with native USB and license work.
 * Location commands go from handleBridgeCall to runOrRequestPermission, which either runs them at
 * once or parks one in pendingCommand until the USB permission broadcast reaches usbReceiver.
 * executeCommand then hands them to coroutines that call the bridge under a timeout. A successful
 * lock starts a guard coroutine that resends the target until the device disappears or loses
 * permission; lockedTarget, guardJob and pendingCommand are shared by the receiver, the commands
 * and the guard. Replies are maps carrying a fresh status snapshot, and license snapshots go to
 * shared preferences plus three file copies.
 */
package com.velredex.qpin_android_flutter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.velredex.android.bridge.BridgeResult
import com.velredex.android.bridge.NativeDeviceBridge
import com.velredex.android.bridge.UsbIphoneDetector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class MainActivity : FlutterActivity() {
  /**
   * Coroutines here start on the main thread, where MethodChannel replies and channel invocations
   * are made; SupervisorJob keeps one failed child from cancelling the guard or other commands,
   * and onDestroy cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private lateinit var usbManager: UsbManager
  private lateinit var detector: UsbIphoneDetector
  private lateinit var bridge: NativeDeviceBridge
  private var channel: MethodChannel? = null
  /**
   * The running resend loop from startGuard, or null; status maps report guardActive from it.
   */
  private var guardJob: Job? = null
  /**
   * At most one command waits for a USB permission answer; runOrRequestPermission rejects others
   * as busy, and the receiver resolves and clears this on a permission answer or a detach.
   */
  private var pendingCommand: PendingCommand? = null
  /**
   * The target of the last successful set; non-null means locked in status maps, and it is cleared
   * on detach, closeSession, lost permission or a successful clear.
   */
  private var lockedTarget: LocationCommand? = null

  /**
   * A channel request deferred until USB permission is granted; it keeps its Result so the reply
   * can be sent later from the receiver.
   */
  private sealed class PendingCommand(open val result: MethodChannel.Result) {
    data class SetLocation(
      val target: LocationCommand,
      override val result: MethodChannel.Result,
    ) : PendingCommand(result)

    data class ClearLocation(
      override val result: MethodChannel.Result,
    ) : PendingCommand(result)
  }

  private data class LocationCommand(
    val latitude: Double,
    val longitude: Double,
    val name: String,
  )

  private val usbReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Broadcasts without an action are ignored through the elvis return.
      when (intent.action ?: return) {
        ACTION_USB_PERMISSION -> {
          // Permission counts as granted if the extra says so or the manager already reports
          // permission for the extra's device or the currently selected device, so a missing or
          // false extra alone does not fail the command.
          val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
            usbDeviceExtra(intent)?.let { usbManager.hasPermission(it) } == true ||
            currentDevice()?.let { usbManager.hasPermission(it) } == true
          // The parked command is cleared before it runs, so a new request made meanwhile is not
          // rejected as busy.
          val command = pendingCommand
          pendingCommand = null
          if (granted && command != null) {
            executeCommand(command)
          } else {
            command?.result?.success(
              bridgeResultMap(
                BridgeResult.failure(
                  "usb_permission_denied",
                  "Android USB 权限被拒绝，无法继续定位。",
                )
              )
            )
          }
        }
        // Any detach broadcast, whichever device it names, stops the guard, closes the session,
        // drops the lock and fails a parked command before Dart is told the new status.
        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
          stopGuard()
          bridge.closeSession()
          lockedTarget = null
          pendingCommand?.result?.success(
            bridgeResultMap(BridgeResult.failure("device_detached", "USB 设备已断开。"))
          )
          pendingCommand = null
          channel?.invokeMethod("usbStatusChanged", deviceStatusMap())
        }
        UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
          channel?.invokeMethod("usbStatusChanged", deviceStatusMap())
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
    detector = UsbIphoneDetector(this)
    bridge = NativeDeviceBridge(usbManager)
    // Registered here and unregistered in onDestroy, where runCatching absorbs the exception
    // unregisterReceiver throws for a receiver that is not registered.
    registerUsbReceiver()
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
    channel?.setMethodCallHandler(::handleBridgeCall)
  }

  override fun onDestroy() {
    // The guard stops first so it cannot resend into the closed session, then cancelling the scope
    // ends any command still in flight.
    stopGuard()
    bridge.closeSession()
    scope.cancel()
    runCatching { unregisterReceiver(usbReceiver) }
    super.onDestroy()
  }

  /**
   * Each branch replies through result once, either directly or through a command that replies
   * later; refreshUsb returns the same status as getDeviceStatus.
   */
  private fun handleBridgeCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getDeviceIdentity" -> result.success(deviceIdentityMap())
      "getDeviceStatus" -> result.success(deviceStatusMap())
      "refreshUsb" -> result.success(deviceStatusMap())
      "requestUsbPermission" -> requestUsbPermission(result)
      "loadLocalLicense" -> result.success(loadLocalLicenseJson())
      "saveLocalLicense" -> result.success(saveLocalLicense(call.arguments))
      "clearLocalLicense" -> {
        clearLocalLicense()
        result.success(true)
      }
      "licenseStorageDebug" -> result.success(licenseStorageDebugJson())
      "lockLocation" -> {
        // A missing lat or lng yields an invalid_location failure without touching USB, while a
        // missing name becomes an empty string.
        val latitude = call.argument<Double>("lat")
        val longitude = call.argument<Double>("lng")
        val name = call.argument<String>("name").orEmpty()
        if (latitude == null || longitude == null) {
          result.success(
            bridgeResultMap(BridgeResult.failure("invalid_location", "缺少定位坐标。"))
          )
        } else {
          runOrRequestPermission(
            PendingCommand.SetLocation(LocationCommand(latitude, longitude, name), result)
          )
        }
      }
      "clearLocation" -> runOrRequestPermission(PendingCommand.ClearLocation(result))
      "closeSession" -> {
        // Always reports success after stopping the guard and dropping the lock.
        stopGuard()
        bridge.closeSession()
        lockedTarget = null
        result.success(
          bridgeResultMap(BridgeResult.success("session_closed", "Bridge session 已关闭。"))
        )
      }
      else -> result.notImplemented()
    }
  }

  /**
   * The status code tells Dart what happened: device_missing, usb_permission_present, or
   * usb_permission_requested once the system dialog is asked for; the user's answer arrives later
   * as a broadcast.
   */
  private fun requestUsbPermission(result: MethodChannel.Result) {
    val device = currentDevice()
    if (device == null) {
      result.success(deviceStatusMap("device_missing"))
      return
    }
    if (usbManager.hasPermission(device)) {
      result.success(deviceStatusMap("usb_permission_present"))
      return
    }
    requestPermission(device)
    result.success(deviceStatusMap("usb_permission_requested"))
  }

  private fun runOrRequestPermission(command: PendingCommand) {
    val device = currentDevice()
    if (device == null) {
      // With no device found, an Android side drawing USB charge is reported as usb_role_reversed
      // instead of device_missing, matching deviceStatusMap.
      val reversed = isAndroidUsbCharging()
      command.result.success(
        bridgeResultMap(
          BridgeResult.failure(
            if (reversed) USB_ROLE_REVERSED_CODE else "device_missing",
            if (reversed) USB_ROLE_REVERSED_MESSAGE else "未检测到 iPhone，请连接 USB 后重试。",
          )
        )
      )
      return
    }
    if (!usbManager.hasPermission(device)) {
      // Without permission the command is parked and its reply deferred to usbReceiver; a second
      // command while one waits gets bridge_busy at once.
      if (pendingCommand != null) {
        command.result.success(
          bridgeResultMap(BridgeResult.failure("bridge_busy", "已有 USB 授权流程正在执行，请先处理系统弹窗。"))
        )
        return
      }
      pendingCommand = command
      requestPermission(device)
      return
    }
    executeCommand(command)
  }

  private fun executeCommand(command: PendingCommand) {
    when (command) {
      is PendingCommand.SetLocation -> setLocation(command)
      is PendingCommand.ClearLocation -> clearLocation(command)
    }
  }

  private fun setLocation(command: PendingCommand.SetLocation) {
    // The device is looked up again because it may have gone between the permission answer and
    // execution.
    val deviceName = selectedDeviceName()
    if (deviceName == null) {
      command.result.success(
        bridgeResultMap(BridgeResult.failure("device_missing", "USB 设备已断开，无法锁定位置。"))
      )
      return
    }

    scope.launch {
      try {
        // withTimeout cancels the bridge call after 45 seconds and throws
        // TimeoutCancellationException, caught ahead of the Throwable branch; a timeout leaves the
        // session open while any other exception closes it.
        val result = withTimeout(BRIDGE_OPERATION_TIMEOUT_MS) {
          bridge.setLocation(deviceName, command.target.latitude, command.target.longitude)
        }
        // Lock state and guard are set before replying, so the status that bridgeResultMap embeds
        // already shows locked and guardActive.
        if (result.ok) {
          lockedTarget = command.target
          startGuard(deviceName, command.target)
        }
        command.result.success(bridgeResultMap(result))
      } catch (_: TimeoutCancellationException) {
        command.result.success(
          bridgeResultMap(BridgeResult.failure("bridge_timeout", "发送定位超时，请保持 iPhone 解锁亮屏后重试。"))
        )
      } catch (throwable: Throwable) {
        bridge.closeSession()
        command.result.success(
          bridgeResultMap(
            BridgeResult.failure("bridge_error", "发送定位失败：${throwable.javaClass.simpleName}", throwable.message)
          )
        )
      }
    }
  }

  private fun clearLocation(command: PendingCommand.ClearLocation) {
    val deviceName = selectedDeviceName()
    if (deviceName == null) {
      command.result.success(
        bridgeResultMap(BridgeResult.failure("device_missing", "USB 设备已断开，无法清除定位。"))
      )
      return
    }

    // The guard stops before the clear is sent so it cannot resend the old target afterwards; it
    // stays stopped even if the clear fails.
    stopGuard()
    scope.launch {
      try {
        val result = withTimeout(BRIDGE_OPERATION_TIMEOUT_MS) {
          bridge.clearLocation(deviceName)
        }
        // Only a successful clear drops lockedTarget; after a failed one, status still reports
        // locked with no guard running.
        if (result.ok) {
          lockedTarget = null
        }
        command.result.success(bridgeResultMap(result))
      } catch (_: TimeoutCancellationException) {
        command.result.success(
          bridgeResultMap(BridgeResult.failure("bridge_timeout", "清除定位超时，请保持 iPhone 解锁亮屏后重试。"))
        )
      } catch (throwable: Throwable) {
        bridge.closeSession()
        command.result.success(
          bridgeResultMap(
            BridgeResult.failure("bridge_error", "清除定位失败：${throwable.javaClass.simpleName}", throwable.message)
          )
        )
      }
    }
  }

  // Re-sends the locked location periodically while the device stays attached and permitted.
  private fun startGuard(deviceName: String, target: LocationCommand) {
    // Cancelling any previous guard keeps a single loop resending.
    stopGuard()
    guardJob = scope.launch {
      while (true) {
        // The delay comes first, so the first resend happens 15 seconds after the successful set.
        delay(GUARD_INTERVAL_MS)
        // The device is looked up by the name captured at start, so a change in the selected
        // device does not redirect this loop.
        val device = usbManager.deviceList[deviceName]
        if (device == null || !usbManager.hasPermission(device)) {
          // stopGuard cancels this very job, and break leaves the loop before the next delay would
          // throw.
          stopGuard()
          bridge.closeSession()
          lockedTarget = null
          channel?.invokeMethod("usbStatusChanged", deviceStatusMap())
          break
        }
        // runCatching swallows resend errors, including a timeout, so one failed resend does not
        // end the loop.
        runCatching {
          withTimeout(BRIDGE_OPERATION_TIMEOUT_MS) {
            bridge.setLocation(deviceName, target.latitude, target.longitude)
          }
        }.onFailure {
          // A guard cancelled mid-resend leaves the session to the command that cancelled it.
          if (isActive) bridge.closeSession()
        }
      }
    }
  }

  private fun stopGuard() {
    // cancel returns without waiting for the loop to finish.
    guardJob?.cancel()
    guardJob = null
  }

  private fun registerUsbReceiver() {
    val filter = IntentFilter().apply {
      addAction(ACTION_USB_PERMISSION)
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }
    // From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
    // still gets system USB broadcasts and this app's own permission PendingIntent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      registerReceiver(usbReceiver, filter)
    }
  }

  private fun requestPermission(device: UsbDevice) {
    // From API 31 a PendingIntent must state its mutability; it is mutable so the system can add
    // EXTRA_PERMISSION_GRANTED and EXTRA_DEVICE when it fires.
    val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.FLAG_MUTABLE
    } else {
      0
    }
    // The request code is the device id, so each device has its own PendingIntent and
    // FLAG_UPDATE_CURRENT refreshes it on a repeat request; setPackage keeps the broadcast inside
    // this app.
    val intent = PendingIntent.getBroadcast(
      this,
      device.deviceId,
      Intent(ACTION_USB_PERMISSION).setPackage(packageName),
      PendingIntent.FLAG_UPDATE_CURRENT or mutable,
    )
    usbManager.requestPermission(device, intent)
  }

  private fun currentDevice(): UsbDevice? {
    // Each call rescans through the detector and maps the selected name back to the live
    // UsbDevice, giving null when nothing is selected or the manager no longer lists it.
    val name = detector.scan().selectedDevice?.deviceName ?: return null
    return usbManager.deviceList[name]
  }

  private fun selectedDeviceName(): String? {
    return detector.scan().selectedDevice?.deviceName
  }

  /**
   * ok is always true; code becomes usb_role_reversed whenever no device is selected and the phone
   * charges over USB, otherwise the passed code or usb_status, and ready mirrors hasPermission.
   */
  private fun deviceStatusMap(code: String? = null): Map<String, Any?> {
    val result = detector.scan()
    val device = result.selectedDevice
    val androidUsbCharging = isAndroidUsbCharging()
    val usbRoleReversed = device == null && androidUsbCharging
    return mapOf(
      "ok" to true,
      "code" to if (usbRoleReversed) USB_ROLE_REVERSED_CODE else code ?: "usb_status",
      "connected" to (device != null),
      "hasPermission" to (device?.hasPermission == true),
      "ready" to (device?.hasPermission == true),
      "deviceName" to device?.deviceName,
      "displayName" to device?.displayName,
      "identifier" to device?.identifier,
      "allDeviceCount" to result.allDeviceCount,
      "locked" to (lockedTarget != null),
      "guardActive" to (guardJob?.isActive == true),
      "lockedName" to lockedTarget?.name,
      "lockedLat" to lockedTarget?.latitude,
      "lockedLng" to lockedTarget?.longitude,
      "androidUsbCharging" to androidUsbCharging,
      "usbRoleReversed" to usbRoleReversed,
      "statusHint" to if (usbRoleReversed) USB_ROLE_REVERSED_MESSAGE else null,
    )
  }

  private fun isAndroidUsbCharging(): Boolean {
    // Registering a null receiver for the sticky battery broadcast returns its last intent without
    // subscribing.
    val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
    // EXTRA_PLUGGED is a bit set, so masking with BATTERY_PLUGGED_USB turns a value of 2 into true
    // and 1 (AC) into false; a missing intent counts as 0.
    return plugged and BatteryManager.BATTERY_PLUGGED_USB != 0
  }

  /**
   * Every reply nests a fresh status map, so each one rescans USB and reads battery state.
   */
  private fun bridgeResultMap(result: BridgeResult): Map<String, Any?> {
    return mapOf(
      "ok" to result.ok,
      "code" to result.code,
      "message" to result.message,
      "detail" to result.detail,
      "status" to deviceStatusMap(),
    )
  }

  private fun deviceIdentityMap(): Map<String, Any?> {
    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
      .orEmpty()
    // The fingerprint hashes a fixed prefix, ANDROID_ID and build fields joined with a bar, so it
    // changes if any of them does, including when an OS upgrade changes SDK_INT.
    val stableSource = listOf(
      "com.velredex.android",
      androidId,
      Build.MANUFACTURER,
      Build.MODEL,
      Build.DEVICE,
      Build.VERSION.SDK_INT.toString(),
    ).joinToString("|")
    val digest = MessageDigest.getInstance("SHA-256").digest(stableSource.toByteArray(Charsets.UTF_8))
    // Each of the 32 digest bytes becomes two lowercase hex digits, so the fingerprint is the
    // prefix plus 64 characters.
    val hash = digest.joinToString("") { byte -> "%02x".format(byte) }
    val fingerprint = "andfp_$hash"
    // trim then ifEmpty yields Android when both manufacturer and model are blank.
    val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
      .joinToString(" ")
      .trim()
      .ifEmpty { "Android" }
    val locale = Locale.getDefault()
    return mapOf(
      "deviceFingerprint" to fingerprint,
      "deviceName" to deviceName,
      "platform" to "android",
      "appVersion" to appVersionName(),
      "osVersion" to "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
      "locale" to locale.toLanguageTag(),
      "language" to locale.language,
      "country" to locale.country,
      "timezone" to TimeZone.getDefault().id,
    )
  }

  private fun saveLocalLicense(arguments: Any?): Boolean {
    // Accepts a JSON string or a map from Dart; an unparseable string or any other type returns
    // false without writing, and map entries with a null key or value are dropped.
    val json = when (arguments) {
      is String -> runCatching { JSONObject(arguments) }.getOrNull()
      is Map<*, *> -> JSONObject().also { target ->
        arguments.forEach { (key, value) ->
          if (key != null && value != null) {
            target.put(key.toString(), value)
          }
        }
      }
      else -> null
    } ?: return false
    json.put("savedAt", Instant.now().toString())
    // The status check ignores case, so active counts; optString gives an empty string for missing
    // keys, so absent fields are stored as empty strings.
    val active = json.optString("status").uppercase(Locale.US) == "ACTIVE"
    // commit writes synchronously and reports whether the write succeeded.
    val committed = getSharedPreferences(LICENSE_PREFS_NAME, MODE_PRIVATE)
      .edit()
      .putString(LICENSE_SNAPSHOT_KEY, json.toString())
      .putBoolean(LICENSE_ACTIVE_KEY, active)
      .putString(LICENSE_ACTIVATION_CODE_KEY, json.optString("activationCode"))
      .putString(LICENSE_TOKEN_KEY, json.optString("licenseToken"))
      .putString(LICENSE_STATUS_KEY, json.optString("status"))
      .putString(LICENSE_PLAN_KEY, json.optString("planCode"))
      .putString(LICENSE_ACTIVATED_AT_KEY, json.optString("activatedAt"))
      .putString(LICENSE_EXPIRES_AT_KEY, json.optString("expiresAt"))
      .putString(LICENSE_OFFLINE_GRACE_UNTIL_KEY, json.optString("offlineGraceUntil"))
      .putString(LICENSE_NEXT_VALIDATE_AT_KEY, json.optString("nextValidateAt"))
      .commit()
    writeLocalLicenseFile(json.toString())
    if (!committed) {
      writeLocalLicenseFile(json.toString())
    }
    // True when prefs committed or when any stored copy can be read back through
    // loadLocalLicenseJson.
    return committed || loadLocalLicenseJson() != null
  }

  /**
   * Copies are tried in order: internal files, no-backup files, external files, then the prefs
   * snapshot; the first that parses as a JSON object is returned as stored text.
   */
  private fun loadLocalLicenseJson(): String? {
    val fileJson = readLocalLicenseFile()
    if (!fileJson.isNullOrBlank() && parseLocalLicenseJson(fileJson) != null) return fileJson
    val backupJson = readLocalLicenseNoBackupFile()
    if (!backupJson.isNullOrBlank() && parseLocalLicenseJson(backupJson) != null) return backupJson
    val externalJson = readLocalLicenseExternalFile()
    if (!externalJson.isNullOrBlank() && parseLocalLicenseJson(externalJson) != null) return externalJson
    val prefs = getSharedPreferences(LICENSE_PREFS_NAME, MODE_PRIVATE)
    val json = prefs.getString(LICENSE_SNAPSHOT_KEY, null)
    if (parseLocalLicenseJson(json) != null) return json
    // Without a valid snapshot, a license is rebuilt from single prefs keys only when the active
    // flag is set; status is forced to ACTIVE, a blank plan gets a fixed default and a blank
    // activation time becomes now.
    if (!prefs.getBoolean(LICENSE_ACTIVE_KEY, false)) return null
    return JSONObject()
      .put("activationCode", prefs.getString(LICENSE_ACTIVATION_CODE_KEY, "").orEmpty())
      .put("licenseToken", prefs.getString(LICENSE_TOKEN_KEY, "").orEmpty())
      .put("status", "ACTIVE")
      .put(
        "planCode",
        prefs.getString(LICENSE_PLAN_KEY, "").orEmpty().ifEmpty { "android-native-local-cache" },
      )
      .put(
        "activatedAt",
        prefs.getString(LICENSE_ACTIVATED_AT_KEY, null).orEmpty().ifEmpty { Instant.now().toString() },
      )
      .put("expiresAt", prefs.getString(LICENSE_EXPIRES_AT_KEY, "").orEmpty())
      .put("offlineGraceUntil", prefs.getString(LICENSE_OFFLINE_GRACE_UNTIL_KEY, "").orEmpty())
      .put("nextValidateAt", prefs.getString(LICENSE_NEXT_VALIDATE_AT_KEY, "").orEmpty())
      .toString()
  }

  /**
   * Reports which copies exist and their sizes without their contents; only the last 12
   * fingerprint characters and whether ANDROID_ID is present are included.
   */
  private fun licenseStorageDebugJson(): String {
    val prefs = getSharedPreferences(LICENSE_PREFS_NAME, MODE_PRIVATE)
    val localFile = localLicenseFile()
    val localBackupFile = localLicenseNoBackupFile()
    val externalFile = localLicenseExternalFile()
    val prefsJson = prefs.getString(LICENSE_SNAPSHOT_KEY, null)
    val loadedJson = loadLocalLicenseJson()
    val fingerprint = deviceIdentityMap()["deviceFingerprint"]?.toString().orEmpty()
    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    return JSONObject()
      .put("packageName", packageName)
      .put("appVersion", appVersionName())
      .put("fingerprintSuffix", fingerprint.takeLast(12))
      .put("androidIdPresent", androidId.isNotEmpty())
      .put("fileExists", localFile.exists())
      .put("fileBytes", if (localFile.exists()) localFile.length() else 0L)
      .put("noBackupExists", localBackupFile.exists())
      .put("noBackupBytes", if (localBackupFile.exists()) localBackupFile.length() else 0L)
      .put("externalExists", externalFile?.exists() == true)
      .put("externalBytes", if (externalFile?.exists() == true) externalFile.length() else 0L)
      .put("prefsHasSnapshot", !prefsJson.isNullOrBlank())
      .put("prefsSnapshotValid", parseLocalLicenseJson(prefsJson) != null)
      .put("prefsActive", prefs.getBoolean(LICENSE_ACTIVE_KEY, false))
      .put("prefsStatus", prefs.getString(LICENSE_STATUS_KEY, "").orEmpty())
      .put("prefsPlan", prefs.getString(LICENSE_PLAN_KEY, "").orEmpty())
      .put("prefsActivatedAt", prefs.getString(LICENSE_ACTIVATED_AT_KEY, "").orEmpty())
      .put("prefsExpiresAt", prefs.getString(LICENSE_EXPIRES_AT_KEY, "").orEmpty())
      .put("loadHasLicense", !loadedJson.isNullOrBlank())
      .toString()
  }

  private fun clearLocalLicense() {
    // Clears every key in this prefs file, then deletes each file copy, ignoring failures; the
    // external copy is skipped when that directory is unavailable.
    getSharedPreferences(LICENSE_PREFS_NAME, MODE_PRIVATE)
      .edit()
      .clear()
      .commit()
    runCatching { localLicenseFile().delete() }
    runCatching { localLicenseNoBackupFile().delete() }
    runCatching { localLicenseExternalFile()?.delete() }
  }

  /**
   * Returns null for null, blank or non-object text; JSONObject.NULL values become Kotlin null,
   * and callers here only test the result for null.
   */
  private fun parseLocalLicenseJson(raw: String?): Map<String, Any?>? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
      val json = JSONObject(raw)
      val map = linkedMapOf<String, Any?>()
      val keys = json.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = json.opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
      }
      map
    }.getOrNull()
  }

  private fun localLicenseFile(): File = File(filesDir, LICENSE_FILE_NAME)

  private fun localLicenseNoBackupFile(): File = File(noBackupFilesDir, LICENSE_FILE_NAME)

  /**
   * Null when getExternalFilesDir reports no external storage.
   */
  private fun localLicenseExternalFile(): File? = getExternalFilesDir(null)?.let { File(it, LICENSE_FILE_NAME) }

  /**
   * Each copy is written to a .tmp file and renamed over the target, so the target switches to the
   * full text in one step; if the rename fails, the text goes straight to the target and the temp
   * file is removed. Each location has its own runCatching, so one failure does not stop the
   * others.
   */
  private fun writeLocalLicenseFile(json: String) {
    runCatching {
      val target = localLicenseFile()
      val temp = File(filesDir, "$LICENSE_FILE_NAME.tmp")
      temp.writeText(json, Charsets.UTF_8)
      if (!temp.renameTo(target)) {
        target.writeText(json, Charsets.UTF_8)
        temp.delete()
      }
    }
    runCatching {
      val target = localLicenseNoBackupFile()
      val temp = File(noBackupFilesDir, "$LICENSE_FILE_NAME.tmp")
      temp.writeText(json, Charsets.UTF_8)
      if (!temp.renameTo(target)) {
        target.writeText(json, Charsets.UTF_8)
        temp.delete()
      }
    }
    runCatching {
      // return@runCatching skips the external copy when that directory is unavailable.
      val dir = getExternalFilesDir(null) ?: return@runCatching
      val target = File(dir, LICENSE_FILE_NAME)
      val temp = File(dir, "$LICENSE_FILE_NAME.tmp")
      temp.writeText(json, Charsets.UTF_8)
      if (!temp.renameTo(target)) {
        target.writeText(json, Charsets.UTF_8)
        temp.delete()
      }
    }
  }

  /**
   * A missing file and a read error both give null.
   */
  private fun readLocalLicenseFile(): String? = runCatching {
    val file = localLicenseFile()
    if (file.exists()) file.readText(Charsets.UTF_8) else null
  }.getOrNull()

  private fun readLocalLicenseNoBackupFile(): String? = runCatching {
    val file = localLicenseNoBackupFile()
    if (file.exists()) file.readText(Charsets.UTF_8) else null
  }.getOrNull()

  private fun readLocalLicenseExternalFile(): String? = runCatching {
    val file = localLicenseExternalFile()
    if (file?.exists() == true) file.readText(Charsets.UTF_8) else null
  }.getOrNull()

  /**
   * Produces versionName (versionCode), e.g. 2.1.0 (15), using the long code from API 28; a null
   * versionName becomes 1.0.0 with the code kept, and any lookup failure returns 1.0.0 alone.
   */
  private fun appVersionName(): String {
    return runCatching {
      val info = packageManager.getPackageInfo(packageName, 0)
      val versionName = info.versionName ?: "1.0.0"
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode.toString()
      } else {
        @Suppress("DEPRECATION")
        info.versionCode.toString()
      }
      "$versionName ($versionCode)"
    }.getOrDefault("1.0.0")
  }

  @Suppress("DEPRECATION")
  private fun usbDeviceExtra(intent: Intent): UsbDevice? {
    // From API 33 the typed getParcelableExtra is used; older releases use the deprecated untyped
    // form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    } else {
      intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }
  }

  companion object {
    private const val CHANNEL_NAME = "qpin.android/bridge"
    private const val ACTION_USB_PERMISSION = "com.velredex.android.USB_PERMISSION"
    /**
     * Guard resends are 15 seconds apart, and every bridge call, resends included, gets 45
     * seconds.
     */
    private const val GUARD_INTERVAL_MS = 15_000L
    private const val BRIDGE_OPERATION_TIMEOUT_MS = 45_000L
    private const val USB_ROLE_REVERSED_CODE = "usb_role_reversed"
    private const val USB_ROLE_REVERSED_MESSAGE = "USB 角色反了。请重新插拔几次。"
    private const val LICENSE_PREFS_NAME = "qpin_license"
    private const val LICENSE_SNAPSHOT_KEY = "licenseSnapshotJson"
    private const val LICENSE_ACTIVE_KEY = "licenseLocalActive"
    private const val LICENSE_ACTIVATION_CODE_KEY = "licenseActivationCode"
    private const val LICENSE_TOKEN_KEY = "licenseToken"
    private const val LICENSE_STATUS_KEY = "licenseStatus"
    private const val LICENSE_PLAN_KEY = "licensePlanCode"
    private const val LICENSE_ACTIVATED_AT_KEY = "licenseLocalActivatedAt"
    private const val LICENSE_EXPIRES_AT_KEY = "licenseExpiresAt"
    private const val LICENSE_OFFLINE_GRACE_UNTIL_KEY = "licenseOfflineGraceUntil"
    private const val LICENSE_NEXT_VALIDATE_AT_KEY = "licenseNextValidateAt"
    private const val LICENSE_FILE_NAME = "qpin_license_snapshot.json"
  }
}
