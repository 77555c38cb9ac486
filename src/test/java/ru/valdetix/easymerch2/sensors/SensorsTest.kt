/*
 * Drives the Sensors plugin through MainActivity.exec, with Robolectric's shadow SensorManager
 * standing in for hardware. Sensors are added to the shadow and the plugin registers listeners on
 * it. Readings pushed with sendSensorEventToListeners come back as kept callback answers.
 * Registration and permission requests finish after exec returns, so tests poll the shadow's
 * listener list or the activity's last permission request, each with a ten-second deadline, before
 * acting. The rates the plugin asks for are read back from ShadowSensorManagerThatKeepsRates.
 */
package ru.valdetix.easymerch2.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.RecordingCallback
import ru.valdetix.easymerch2.ShadowSensorManagerThatKeepsRates
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.systemWebView
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val activity: MainActivity = startMainActivity().get()
    private val sensorManager = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /**
     * Sets the private id and flag fields by reflection. The reporting mode sits one bit up in
     * mFlags, so ONE_SHOT (2) is stored as 4 and the platform's getReportingMode reads back the
     * given mode.
     */
    private fun addSensor(type: Int, id: Int = 0, reportingMode: Int = Sensor.REPORTING_MODE_CONTINUOUS): Sensor =
        ShadowSensor.newInstance(type).also {
            ReflectionHelpers.setField(it, "mId", id)
            ReflectionHelpers.setField(it, "mFlags", reportingMode shl 1)
            sensorManager.addSensor(it)
        }

    /**
     * Returns exec's answers; each next() yields the following answer sent to the callback, in the
     * order sent.
     */
    private fun start(options: JSONObject) = activity.exec("Sensors", "startSensor", options)

    /** startSensor answers nothing on success: it is done once its listener is registered. */
    private fun awaitListeners(count: Int) {
        // Polls every 10 ms until enough listeners appear or ten seconds pass. The assertion then
        // also fails if more listeners than expected were registered.
        val deadline = System.currentTimeMillis() + 10_000
        while (sensorManager.listeners.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(count, sensorManager.listeners.size)
    }

    private fun send(sensor: Sensor, vararg values: Float) {
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
    }

    /**
     * Waits for a permission request whose code differs from after, or for any request when after
     * is null, and returns its code. This lets a second request be told apart from the first.
     */
    private fun awaitPermissionRequest(after: Int? = null): Int {
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).lastRequestedPermission?.requestCode.let { it == null || it == after } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return shadowOf(activity).lastRequestedPermission.requestCode
    }

    @Test
    fun getInfoListsTheSensorsOfEachKnownTypeAndTheDelayModes() {
        // One sensor of each reporting mode is added. getInfo reports the id taken from mId, the
        // numeric type, and the mode by name.
        addSensor(Sensor.TYPE_ACCELEROMETER, id = 3)
        addSensor(Sensor.TYPE_SIGNIFICANT_MOTION, reportingMode = Sensor.REPORTING_MODE_ONE_SHOT)
        addSensor(Sensor.TYPE_LIGHT, reportingMode = Sensor.REPORTING_MODE_ON_CHANGE)
        val info = activity.exec("Sensors", "getInfo").next().json
        val list = info.getJSONArray("list")
        // Keyed by type name, which works here because each type is added once.
        val byType = (0 until list.length()).associate { list.getJSONObject(it).let { s -> s.getString("type") to s } }
        assertEquals(setOf("accelerometer", "significant_motion", "light"), byType.keys)
        assertEquals(3, byType["accelerometer"]!!.getInt("id"))
        assertEquals(Sensor.TYPE_ACCELEROMETER, byType["accelerometer"]!!.getInt("typeId"))
        assertEquals("continuous", byType["accelerometer"]!!.getString("reportingMode"))
        assertEquals("oneShot", byType["significant_motion"]!!.getString("reportingMode"))
        assertEquals("onChange", byType["light"]!!.getString("reportingMode"))
        assertEquals(SensorManager.SENSOR_DELAY_GAME, info.getJSONObject("delayModes").getInt("game"))
        assertEquals(4, info.getJSONObject("delayModes").length())
    }

    @Test
    fun startSensorStreamsReadingsToTheKeptCallback() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val readings = start(JSONObject().put("type", "accelerometer").put("delayMode", SensorManager.SENSOR_DELAY_UI))
        awaitListeners(1)
        send(accelerometer, 0.5f, 9.8f, -1f)
        send(accelerometer, 0f, 0f, 0f)
        val first = readings.next()
        // keepCallback leaves the callback open for further readings.
        assertTrue(first.keepCallback)
        // 9.8f widened to double prints with extra digits, so only the first eight characters are
        // compared.
        assertEquals("[0.5,9.8",
            first.message.take(8))
        assertEquals("[0,0,0]", readings.next().message)

        // rate and maxLatency are given in seconds; rate defaults to a thirtieth of one.
        addSensor(Sensor.TYPE_GYROSCOPE)
        addSensor(Sensor.TYPE_LIGHT)
        start(JSONObject().put("type", "gyroscope").put("rate", 0.5).put("maxLatency", 2))
        start(JSONObject().put("type", "light"))
        awaitListeners(3)
        // Each pair is a sampling period and a max latency in microseconds. The UI delay constant
        // passes through with no latency. Rate 0.5 s becomes 500_000 with a 2 s latency of
        // 2_000_000. Light's default of a thirtieth of a second becomes 33_333. The pairs are
        // compared as a set.
        assertEquals(setOf(SensorManager.SENSOR_DELAY_UI to 0, 500_000 to 2_000_000, 33_333 to 0),
            Shadow.extract<ShadowSensorManagerThatKeepsRates>(activity.getSystemService(Context.SENSOR_SERVICE)).rates.values.toSet())
    }

    @Test
    fun oneShotSensorsGoToTheTriggerInsteadOfAListener() {
        // Robolectric's SensorManager has no trigger queue, so requestTriggerSensor fails inside
        // the host and that failure is the answer here.
        addSensor(Sensor.TYPE_SIGNIFICANT_MOTION, reportingMode = Sensor.REPORTING_MODE_ONE_SHOT)
        // The failed answer comes back, and no listener is left registered.
        assertFalse(start(JSONObject().put("type", "significant_motion")).next().ok)
        assertTrue(sensorManager.listeners.isEmpty())
    }

    @Test
    fun startSensorErrors() {
        addSensor(Sensor.TYPE_GYROSCOPE, id = 1)
        // Only gyroscope id 1 exists. An unknown name, a known type with no sensor, and a wrong id
        // each get their own error text, and stopSensor checks the type too.
        assertEquals("unknown_type", start(JSONObject().put("type", "thermometer")).next().text)
        assertEquals("no_sensor_found", start(JSONObject().put("type", "light")).next().text)
        assertEquals("no_sensor_found", start(JSONObject().put("type", "gyroscope").put("id", 2)).next().text)
        assertEquals("unknown_type", activity.exec("Sensors", "stopSensor", JSONObject().put("type", "x")).next().text)
        // With forced failures, registration is refused even though the sensor is found.
        sensorManager.setForceListenersToFail(true)
        assertEquals("not_registered", start(JSONObject().put("type", "gyroscope").put("id", 1)).next().text)
    }

    @Test
    fun stepSensorsAskForActivityRecognitionOnceForAllWaiters() {
        val counter = addSensor(Sensor.TYPE_STEP_COUNTER)
        addSensor(Sensor.TYPE_STEP_DETECTOR)
        val counting = start(JSONObject().put("type", "step_counter"))
        // ACTIVITY_RECOGNITION is asked for as soon as the step counter starts.
        val requestCode = awaitPermissionRequest()
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        start(JSONObject().put("type", "step_detector"))
        Thread.sleep(300)
        // After 300 ms, the step detector's start has raised no request with a new code. One grant
        // then registers both waiting listeners.
        assertEquals("one shared request", requestCode, shadowOf(activity).lastRequestedPermission.requestCode)

        activity.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitListeners(2)
        send(counter, 42f)
        assertEquals("[42]", counting.next().message)
    }

    @Test
    fun aRefusedOrInterruptedPermissionRequestAnswersPermissionNotGranted() {
        addSensor(Sensor.TYPE_STEP_COUNTER)
        val counting = start(JSONObject().put("type", "step_counter"))
        val requestCode = awaitPermissionRequest()
        activity.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_not_granted", counting.next().text)

        // An interrupted request comes back with empty arrays.
        val again = start(JSONObject().put("type", "step_counter"))
        // The second start must raise a request with a new code. Empty result arrays count as a
        // refusal and leave no listener.
        activity.onRequestPermissionsResult(awaitPermissionRequest(after = requestCode), emptyArray(), IntArray(0))
        assertEquals("permission_not_granted", again.next().text)
        assertTrue(sensorManager.listeners.isEmpty())
    }

    @Test
    fun stopSensorStopAllAndPageResetStopListeners() {
        addSensor(Sensor.TYPE_ACCELEROMETER, id = 1)
        addSensor(Sensor.TYPE_ACCELEROMETER, id = 2)
        addSensor(Sensor.TYPE_LIGHT)
        start(JSONObject().put("type", "accelerometer").put("id", 1))
        start(JSONObject().put("type", "accelerometer").put("id", 2))
        start(JSONObject().put("type", "light"))
        awaitListeners(3)
        // stopSensor with a type and no id stops both accelerometers and leaves light running.
        assertTrue(activity.exec("Sensors", "stopSensor", JSONObject().put("type", "accelerometer")).next().ok)
        assertEquals(1, sensorManager.listeners.size)
        assertTrue(activity.exec("Sensors", "stopAll").next().ok)
        assertTrue(sensorManager.listeners.isEmpty())

        start(JSONObject().put("type", "light"))
        awaitListeners(1)
        // A page reset through the plugin manager drops the remaining listener as well.
        activity.systemWebView().cordovaWebView.pluginManager.onReset()
        assertFalse(sensorManager.listeners.isNotEmpty())
    }
}
