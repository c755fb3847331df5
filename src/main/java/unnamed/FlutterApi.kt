package unnamed

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** What the host calls on Dart, on the channel "unnamed.FlutterApi.<method>". */
class FlutterApi(private val binaryMessenger: BinaryMessenger) {

    /** Tells Dart that the media changed; [callback] gets the outcome. */
    fun onMediaChanged(callback: (Result<Unit>) -> Unit) {
        MethodChannel(binaryMessenger, "unnamed.FlutterApi.onMediaChanged")
            .invokeMethod("onMediaChanged", null, object : MethodChannel.Result {
                override fun success(result: Any?) = callback(Result.success(Unit))

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    callback(Result.failure(IllegalStateException("$errorCode: $errorMessage")))

                override fun notImplemented() =
                    callback(Result.failure(IllegalStateException("Dart does not listen to onMediaChanged")))
            })
    }
}
