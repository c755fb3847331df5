/*
 * Runs the three parts of this program one after another and prints what each does, as a usage
 * sample rather than a check. The MediaStore part attaches the plug-in to an in-process messenger,
 * answers its notices, and sends content changes before and after dispose. The shake part feeds
 * the detector one resting and one strong accelerometer reading. The ids part sets the device's ad
 * id and ANDROID_ID, disables the gaid in the app's meta-data, then prints IDs before init,
 * through async getters, after init, and again after enableGaid.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import adid.AdIdClient;
import app.mediastore.MediaStorePlugin;
import app.shake.ShakeDetector;
import com.renronor.plugin_flutter.IDs;
import com.renronor.plugin_flutter.IDsProvider;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.InProcessMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the hosts and prints what each job returns: Android is Robolectric, the Flutter engine and
 * Dart are the stand-in messenger, the device's advertising id is the adid stand-in.
 * Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The order matters only for the output; each part sets up its own messenger, sensor or
        // ids.
        mediaStore();
        shake();
        ids();
    }

    private void mediaStore() {
        System.out.println("== MediaStore plug-in");
        InProcessMessenger messenger = new InProcessMessenger();
        new MediaStorePlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
        // Prints the thread name so the output shows that notices arrive on the main thread.
        new MethodChannel(messenger, "unnamed.FlutterApi.onMediaChanged").setMethodCallHandler((call, result) -> {
            System.out.println("  Dart got " + call.method + " on the " + Thread.currentThread().getName() + " thread");
            result.success(null);
        });
        ContentResolver resolver = context.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        dart(messenger, "start");
        // The repeated "2" shows a repeated path; by MediaStorePluginTest it reaches Dart only
        // once, so two notices are printed for these three changes.
        for (String id : new String[]{"1", "2", "2"})
            notifyChange(resolver, Uri.withAppendedPath(images, id));
        dart(messenger, "dispose");
        // Sent after dispose, so no "Dart got" line is expected after it.
        notifyChange(resolver, Uri.withAppendedPath(images, "3"));
    }

    /**
     * Prints the host's answer; the messenger replies synchronously, so the line appears before
     * dart returns.
     */
    private static void dart(InProcessMessenger messenger, String method) {
        new MethodChannel(messenger, "unnamed.HostApi." + method).invokeMethod(method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("Dart " + method + ": success");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("Dart " + method + ": error " + errorCode);
            }

            @Override
            public void notImplemented() {
                System.out.println("Dart " + method + ": not implemented");
            }
        });
    }

    private static void notifyChange(ContentResolver resolver, Uri uri) {
        System.out.println("media store changed " + uri);
        resolver.notifyChange(uri, null);
        // Runs the main looper's posted work, where the change observer fires, so its output
        // follows the change line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shake() {
        System.out.println("== Shake");
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager device = shadowOf(sensorManager);
        device.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(() -> System.out.println("  onShake"));
        sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_UI);
        // 9.81 is about gravity at rest and prints nothing more; 30 is expected to print onShake.
        for (float z : new float[]{9.81f, 30f}) {
            System.out.println("reading (0, 0, " + z + ")");
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).build());
        }
    }

    private void ids() throws Exception {
        System.out.println("== Ids");
        // The device: its ad id and ANDROID_ID; the app: it disables the gaid in its meta-data.
        AdIdClient.setId("38400000-8cf0-11bd-b23e-10b96e40000d");
        // The device install id printed later is the SHA-256 hex of this value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ApplicationInfo app = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (app.metaData == null)
            app.metaData = new Bundle();
        // The same switch IDsTest uses: the provider starts without the gaid, so the first gaid
        // printed is empty.
        app.metaData.putBoolean(context.getPackageName() + ".disableGaid", true);
        // Android creates the manifest's provider at app start.
        context.getContentResolver().acquireContentProviderClient(IDsProvider.getUri(context)).close();

        IDs ids = IDs.instance;
        // Before init each getter prints its value with NOT_INIT.
        System.out.println("before init: cuid " + ids.getCUID() + ", gaid " + ids.getGAID() + ", app install id " + ids.getAppInstallID());
        // Three, one for each async getter registered below.
        CountDownLatch answered = new CountDownLatch(3);
        ids.getCUIDAsync(cuid -> { System.out.println("  async cuid " + cuid); answered.countDown(); });
        ids.getGAIDAsync(gaid -> { System.out.println("  async gaid " + gaid); answered.countDown(); });
        ids.getAppInstallIDAsync(aiid -> { System.out.println("  async app install id " + aiid); answered.countDown(); });
        // The cuid is set before init, so it is adopted with type UUID.
        ids.setCUID("cuid-from-an-older-version").init(context);
        // On timeout await returns false and the ids are printed anyway, in whatever state they
        // have.
        answered.await(10, TimeUnit.SECONDS);
        print(ids);

        System.out.println("enableGaid");
        // Fetches the gaid that the meta-data disabled; the getter below waits for it, and the
        // second print shows it.
        ids.enableGaid();
        CountDownLatch refreshed = new CountDownLatch(1);
        ids.getGAIDAsync(gaid -> { System.out.println("  async gaid " + gaid); refreshed.countDown(); });
        refreshed.await(10, TimeUnit.SECONDS);
        print(ids);
    }

    private static void print(IDs ids) {
        System.out.println("cuid " + ids.getCUID());
        System.out.println("gaid " + ids.getGAID());
        System.out.println("app install id " + ids.getAppInstallID());
        System.out.println("device install id " + ids.getDeviceInstallId());
    }
}
