/*
 * Bridges media changes to Dart. start builds a MediaObserver whose callback drops a path equal to
 * the last one seen and otherwise posts an onMediaChanged call to the main looper. dispose stops
 * the observer and resets lastPath, so after a later start the first path is reported again.
 */
package app.mediastore

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import unnamed.FlutterApi
import unnamed.HostApi

class MediaStoreHostApi(
    private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
    private val flutterApi: FlutterApi
) : HostApi {

    private var mediaObserver: MediaObserver? = null
    private var handler: Handler? = null
    /**
     * Most recently reported path; for example, paths a, a, b give two notifications, one for a
     * and one for b.
     */
    private var lastPath: String? = null

    override fun start() {
        handler = Handler(Looper.getMainLooper())
        val context = flutterPluginBinding.applicationContext
        val callback: (String) -> Unit = { path ->
            if (handler != null) {
                if (path != lastPath) {
                    lastPath = path
                    handler?.post {
                        flutterApi.onMediaChanged {}
                    }
                }
            }
        }
        // A second start keeps the observer that is already registered.
        if (mediaObserver == null) mediaObserver = MediaObserver(context, callback)
        mediaObserver?.start()
    }

    override fun dispose() {
        mediaObserver?.let {
            it.stop()
            mediaObserver = null
            lastPath = null
        }
    }
}
