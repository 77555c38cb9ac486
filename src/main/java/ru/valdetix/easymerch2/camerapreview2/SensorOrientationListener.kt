/*
 * Treats every rotation-vector reading as a prompt to recheck orientation, calling the suspend
 * Camera2.checkOrientation synchronously on the sensor callback thread. Accuracy changes are
 * ignored.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlinx.coroutines.runBlocking

class SensorOrientationListener(private val camera: Camera2): SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        runBlocking {
            camera.checkOrientation()
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
