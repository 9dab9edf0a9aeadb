// The start: plays the Dart side. It starts the real MainActivity under Robolectric with the iPhone
// stand-in attached, sends the method calls given on its command line, a method name followed by
// its name=value arguments, and prints each reply, every usbStatusChanged, and what the iPhone
// recorded. Example: getDeviceStatus lockLocation lat=31.2304 lng=121.4737 name=Bund clearLocation
package standin

import com.velredex.qpin_android_flutter.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DartSideRunner {
    @Test
    fun run() {
        val iphone = IphoneStandIn().apply { attach(RuntimeEnvironment.getApplication()) }
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for ((method, arguments) in calls(System.getProperty(CALLS_PROPERTY).orEmpty().split('\n'))) {
            println("> $method ${arguments ?: ""}")
            println("< ${dart.call(method, arguments)}")
            dart.statusEvents.forEach { println("usbStatusChanged: $it") }
            dart.statusEvents.clear()
            println("iPhone recorded location: ${iphone.location}, cleared: ${iphone.cleared}")
        }
    }

    /**
     * Each method with the name=value words after it as its argument map; numbers as doubles.
     */
    private fun calls(words: List<String>): List<Pair<String, Map<String, Any>?>> =
        words.filter(String::isNotBlank).fold(mutableListOf()) { calls, word ->
            if ('=' !in word) {
                calls += word to null
            } else {
                val (key, value) = word.split('=', limit = 2)
                val (method, arguments) = calls.removeAt(calls.lastIndex)
                calls += method to (arguments.orEmpty() + (key to (value.toDoubleOrNull() ?: value)))
            }
            calls
        }

    companion object {
        private const val CALLS_PROPERTY = "qpin.calls"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(CALLS_PROPERTY, args.joinToString("\n"))
            val result = JUnitCore.runClasses(DartSideRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
