/*
 * Checks MediaStorePlugin through its channels: the test answers FlutterApi.onMediaChanged as Dart
 * would and calls HostApi start and dispose itself. Each content change goes through the real
 * ContentResolver, and then the main looper is drained, so any notice the plug-in sends has
 * arrived by the next assertion. The tests expect one notice for each new image path, none for
 * other media, none after dispose or detach, and a not-implemented answer once the plug-in is
 * detached.
 */
package app.mediastore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.InProcessMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plug-in attached as the engine does, with this test playing Dart on the messenger. */
@RunWith(RobolectricTestRunner.class)
public class MediaStorePluginTest {
    /**
     * Shared by the plug-in and the test; it delivers on the calling thread, so every call and its
     * reply finish before invokeMethod returns.
     */
    private final InProcessMessenger messenger = new InProcessMessenger();
    /** The thread of each onMediaChanged that reached Dart. */
    private final List<Thread> notices = new ArrayList<>();
    private ContentResolver resolver;
    private final MediaStorePlugin plugin = new MediaStorePlugin();
    private FlutterPlugin.FlutterPluginBinding binding;

    @Before
    public void attach() {
        Context context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        binding = new FlutterPlugin.FlutterPluginBinding(context, messenger);
        plugin.onAttachedToEngine(binding);
        // Registered after attach and before any test runs, so each onMediaChanged the plug-in
        // sends is counted rather than answered as not implemented.
        new MethodChannel(messenger, "unnamed.FlutterApi.onMediaChanged").setMethodCallHandler((call, result) -> {
            notices.add(Thread.currentThread());
            result.success(null);
        });
    }

    /** Sends a call as Dart does and returns what the host answered. */
    private String dart(String method) {
        List<String> answer = new ArrayList<>();
        new MethodChannel(messenger, "unnamed.HostApi." + method).invokeMethod(method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.add("success");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answer.add("not implemented");
            }
        });
        // The reply was added synchronously by the messenger; if no callback had run, get(0) would
        // throw IndexOutOfBoundsException.
        return answer.get(0);
    }

    private void notifyChange(Uri uri) {
        resolver.notifyChange(uri, null);
        // Observer callbacks are posted to the main looper, so without idle() the notice would not
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Uri image(int id) {
        // For example, 1 gives EXTERNAL_CONTENT_URI followed by "/1".
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    @Test
    public void attachedPluginAnswersStartAndDispose() {
        assertEquals("success", dart("start"));
        assertEquals("success", dart("dispose"));
    }

    @Test
    public void imageChangesReachDartOnceEachOnTheMainThread() {
        dart("start");
        notifyChange(image(1));
        // The same path again is expected to be dropped, so the count stays at one here.
        notifyChange(image(1));
        notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // An audio change gave nothing and a new image path gives the second notice: 1 + 0 + 0 + 1
        // = 2.
        notifyChange(image(2));
        assertEquals(2, notices.size());
        for (Thread thread : notices)
            assertEquals(Looper.getMainLooper().getThread(), thread);
    }

    @Test
    public void disposeStopsNoticesEvenAfterASecondStartAndResetsTheLastPath() {
        dart("start");
        // A second start must not add a second observer, or the change below would be counted
        // twice.
        dart("start");
        notifyChange(image(1));
        assertEquals(1, notices.size());

        dart("dispose");
        notifyChange(image(2));
        assertEquals(1, notices.size());

        // image(1) was the last path notified before dispose; after a fresh start it must reach
        // Dart again.
        dart("start");
        notifyChange(image(1));
        assertEquals(2, notices.size());
    }

    @Test
    public void detachingFromTheEngineStopsNoticesAndTheHostApi() {
        dart("start");
        plugin.onDetachedFromEngine(binding);
        notifyChange(image(1));
        assertEquals(0, notices.size());
        // With no handler left on the channel the messenger replies null, which MethodChannel
        // turns into notImplemented.
        assertEquals("not implemented", dart("start"));
    }
}
