package ru.valdetix.easymerch2

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensorManager

/**
 * Robolectric's SensorManager shadow forgets the sampling period and latency a listener asks for;
 * this one keeps them, as a phone's sensor service would use them.
 */
@Implements(SensorManager::class)
class ShadowSensorManagerThatKeepsRates : ShadowSensorManager() {
    /** Each listener's samplingPeriodUs and maxReportLatencyUs. */
    val rates = mutableMapOf<SensorEventListener, Pair<Int, Int>>()

    @Implementation
    override fun registerListener(listener: SensorEventListener, sensor: Sensor, rate: Int, maxLatency: Int): Boolean {
        rates[listener] = rate to maxLatency
        return super.registerListener(listener, sensor, rate, maxLatency)
    }
}
