/*
 * Feeds a simulated accelerometer into ShakeDetector and counts onShake calls. A resting reading
 * must not count, a strong one must count once, and after the listener is cleared a strong reading
 * must count nothing.
 */
package app.shake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void onlyReadingsAboveTheThresholdShakeAndOnlyWithAListener() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // Robolectric's sensor manager starts with no sensors; without this getDefaultSensor
        // returns null and registration fails.
        shadow.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A one-item array so the lambda can change the count it captures.
        int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(() -> shakes[0]++);
        sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_UI);

        // 9.81 is about gravity at rest, so a phone lying still must not shake.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        assertEquals(0, shakes[0]);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 30f}).build());
        assertEquals(1, shakes[0]);

        // The detector stays registered; only its listener is cleared, so readings still arrive
        // but must not throw or count.
        detector.setListener(null);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 30f}).build());
        assertEquals(1, shakes[0]);
    }
}
