// Stand-in for Flutter's channels: send() carries a method call to a channel as the Dart side would.
package io.flutter.plugin.common

class MethodCall(val method: String)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, method: String, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(MethodCall(method), result) ?: result.notImplemented()
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); this stub has only success and notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
