// Stand-in for the Flutter engine: it only carries the messenger that the channels share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's engine, this one takes no Context and runs no Dart.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
