package app.mediastore

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import unnamed.FlutterApi
import unnamed.HostApi

class MediaStorePlugin : MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Reading hostApi before onAttachedToEngine throws UninitializedPropertyAccessException.
     */
    private lateinit var hostApi: MediaStoreHostApi
    private var flutterApi: FlutterApi? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Initialize the flutterApi and pass it to the hostApi
        val api = FlutterApi(flutterPluginBinding.binaryMessenger)
        flutterApi = api
        hostApi = MediaStoreHostApi(flutterPluginBinding, api)

        // Register the host API on the binary messenger
        HostApi.setUp(flutterPluginBinding.binaryMessenger, hostApi)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stop the observer and stop answering Dart on this engine's messenger
        hostApi.dispose()
        HostApi.setUp(binding.binaryMessenger, null)
        flutterApi = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls are handled through the host API, so this stays empty
    }
}
