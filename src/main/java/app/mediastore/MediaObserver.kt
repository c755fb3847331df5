/*
 * Watches the external images collection and hands the callback one path per reported change.
 * start registers a ContentObserver whose onChange runs on the main looper, and each non-null URI
 * passes through notifyPaths and queryPaths so the first resulting path reaches the callback. The
 * observer field holds the registration, so repeated start calls register once, and stop
 * unregisters and clears it so a later start can register again.
 */
package app.mediastore

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

class MediaObserver(
    private val context: Context,
    private val callback: (String) -> Unit
) {
    private var observer: ContentObserver? = null

    private fun registerObserver(resolver: ContentResolver): ContentObserver {
        val handler = Handler(Looper.getMainLooper())
        val mediaObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                if (uri != null) {
                    notifyPaths(uri)
                }
            }
        }
        // Passing true also reports changes to descendant URIs, such as a single image under the
        // collection.
        resolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            mediaObserver
        )
        return mediaObserver
    }

    private fun notifyPaths(uri: Uri) {
        val paths = queryPaths(uri)
        if (paths.isNotEmpty()) {
            callback(paths.first())
        }
    }

    private fun queryPaths(uri: Uri): List<String> {
        return try {
            // The URI's path as a single-element list
            listOf(uri.path.toString())
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun start() {
        if (observer == null) {
            observer = registerObserver(context.contentResolver)
        }
    }

    fun stop() {
        observer?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        observer = null
    }
}
