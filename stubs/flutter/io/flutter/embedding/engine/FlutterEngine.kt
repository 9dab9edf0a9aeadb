// Stand-in for the Flutter engine (no registry serves Flutter): it runs no Dart, it only holds the
// messenger that the Dart side's stand-in, the runner, talks through.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
