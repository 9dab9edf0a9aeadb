// Stand-in for the Dart side of the app (the Flutter UI is not in this repo): it sends method calls
// to MainActivity over the channel, as the UI does, and keeps every usbStatusChanged it is sent.
// Android's USB permission dialog is played here too: ShadowUsbPermissionDialog holds each request
// until it is answered.
package standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.velredex.qpin_android_flutter.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

class DartSide(private val activity: MainActivity) {
    private val messenger = requireNotNull(activity.flutterEngine).dartExecutor.binaryMessenger
    val statusEvents: MutableList<Any?> = Collections.synchronizedList(mutableListOf())

    /**
     * The answer given to a permission dialog while waiting for a reply; null leaves it open.
     */
    var dialogAnswer: Boolean? = true

    init {
        messenger.dartListener = { _, call -> if (call.method == "usbStatusChanged") statusEvents += call.arguments }
    }

    class Reply {
        @Volatile
        var done = false

        @Volatile
        var value: Any? = null
    }

    fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send(
            CHANNEL,
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.value = result
                    reply.done = true
                }

                override fun notImplemented() {
                    reply.value = "notImplemented"
                    reply.done = true
                }
            },
        )
        return reply
    }

    /**
     * Runs the main looper, answering the permission dialog, until the reply comes.
     */
    fun await(reply: Reply, timeoutMs: Long = 60_000): Any? {
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            check(System.currentTimeMillis() < deadline) { "No reply within $timeoutMs ms." }
            dialogAnswer?.let { answer -> if (ShadowUsbPermissionDialog.isShowing) answerDialog(answer) }
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.done) Thread.sleep(5)
        } while (!reply.done)
        return reply.value
    }

    fun call(method: String, arguments: Any? = null): Any? = await(send(method, arguments))

    /**
     * The user taps Allow or Deny: permission is granted or not, and the app's intent is sent.
     */
    fun answerDialog(granted: Boolean) {
        val manager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        Shadow.extract<ShadowUsbPermissionDialog>(manager).answer(activity, granted)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val CHANNEL = "qpin.android/bridge"
    }
}

@Implements(UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        requests += device to intent
    }

    fun answer(context: Context, granted: Boolean) {
        val (device, intent) = requests.removeAt(0)
        if (granted) addOrUpdateUsbDevice(device, true)
        intent.send(
            context,
            0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    companion object {
        private val requests: MutableList<Pair<UsbDevice, PendingIntent>> = Collections.synchronizedList(mutableListOf())

        val isShowing: Boolean
            get() = requests.isNotEmpty()

        fun reset() = requests.clear()
    }
}
