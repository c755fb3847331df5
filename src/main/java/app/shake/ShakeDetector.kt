/*
 * Turns accelerometer readings into shake events. Each update divides x, y and z by standard
 * gravity, takes the vector's length and calls onShake above 2.3. Updates are ignored while no
 * listener is set.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

class ShakeDetector : SensorEventListener {
    private var listener: ShakeListener? = null

    fun setListener(listener: ShakeListener?) {
        this.listener = listener
    }

    interface ShakeListener {
        fun onShake()
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // ignore
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (listener == null) return

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // Acceleration in G-Force units
        val gX = (x / SensorManager.GRAVITY_EARTH).toDouble()
        val gY = (y / SensorManager.GRAVITY_EARTH).toDouble()
        val gZ = (z / SensorManager.GRAVITY_EARTH).toDouble()

        // Calculate total G-force vector length
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)

        /* 1.0 represents the pull of gravity.
           Anything above 2.3 is treated as a shake.
        */
        if (gForce > 2.3) {
            // Example: readings of 20, 10 and 5 give about 2.04, 1.02 and 0.51 g, a length near
            // 2.34, so this fires; every update above the threshold calls it again.
            listener?.onShake()
        }
    }
}
