package unnamed

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** What Dart calls on the host: each method has its own channel, "unnamed.HostApi.<method>". */
interface HostApi {
    fun start()
    fun dispose()

    companion object {
        /** Answers Dart's calls on the messenger by calling [api]; a null api stops answering. */
        fun setUp(binaryMessenger: BinaryMessenger, api: HostApi?) {
            for (method in listOf("start", "dispose")) {
                MethodChannel(binaryMessenger, "unnamed.HostApi.$method").setMethodCallHandler(
                    api?.let {
                        MethodChannel.MethodCallHandler { _, result ->
                            if (method == "start") it.start() else it.dispose()
                            result.success(null)
                        }
                    }
                )
            }
        }
    }
}
