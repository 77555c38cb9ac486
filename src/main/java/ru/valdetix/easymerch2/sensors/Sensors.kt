/*
 * Exposes Android hardware sensors to a Cordova web app. execute hands each action to the Cordova
 * thread pool. There, getInfo reports the sensors found for each name in sensorTypes, startSensor
 * registers a SensorListener that streams readings back through a kept callback, and stopSensor or
 * stopAll unregister them. Running listeners sit in one shared list that start adds to and stop
 * removes from. Types needing a runtime permission suspend startSensor until the result arrives;
 * pending requests are keyed by permission name so the result handler can resume every waiter.
 */
package ru.valdetix.easymerch2.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class Sensors : CordovaPlugin() {
    /**
     * Resolved on first use, which comes only from plugin methods, after the plugin has its
     * cordova reference.
     */
    private val sensorManager by lazy {
        cordova.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * Written from pool threads and iterated while entries are removed, hence a copy-on-write
     * list.
     */
    private val listeners = CopyOnWriteArrayList<SensorListener>()
    /**
     * Passed with every request; the result handler matches waiters by permission name, not by
     * this code.
     */
    private val requestCode = 785341
    /**
     * Maps a permission name to the coroutines awaiting its result; every access holds this map's
     * lock.
     */
    private val permissionsMap = mutableMapOf<String, MutableList<Continuation<Int>>>()

    companion object {
        const val TAG = "Sensors"
    }

    /**
     * Each known action returns true at once and replies later from a pool thread; an unknown
     * action returns false.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        return when (action) {
            "stopAll" -> {
                cordova.threadPool.execute {
                    try {
                        stopAll()
                        callbackContext.success()
                    } catch (e: Exception) {
                        callbackContext.error(e.message)
                    }
                }
                true
            }

            "startSensor" -> {
                // Read before dispatch, so a missing or non-object first argument throws out of
                // execute instead of reaching the error callback.
                val obj = args.getJSONObject(0)

                cordova.threadPool.execute {
                    // runBlocking lets the suspending start run on the pool thread, which stays
                    // blocked while a permission request is pending.
                    runBlocking {
                        try {
                            startSensor(callbackContext, obj)
                        } catch (e: Exception) {
                            callbackContext.error(e.message)
                        }
                    }
                }
                true
            }

            "stopSensor" -> {
                val obj = args.getJSONObject(0)

                cordova.threadPool.execute {
                    try {
                        stopSensor(obj)
                        callbackContext.success()
                    } catch (e: Exception) {
                        callbackContext.error(e.message)
                    }
                }
                true
            }

            "getInfo" -> {
                cordova.threadPool.execute {
                    try {
                        val ret = JSONObject()
                        ret.put("list", getList())
                        // delayModes gives the app the SensorManager constants it may pass as
                        // delayMode to startSensor.
                        ret.put(
                            "delayModes", JSONObject(
                                mapOf(
                                    "fastest" to SensorManager.SENSOR_DELAY_FASTEST,
                                    "game" to SensorManager.SENSOR_DELAY_GAME,
                                    "normal" to SensorManager.SENSOR_DELAY_NORMAL,
                                    "ui" to SensorManager.SENSOR_DELAY_UI
                                )
                            )
                        )
                        callbackContext.success(ret)
                    } catch (e: Exception) {
                        callbackContext.error(e.message)
                    }
                }
                true
            }

            else -> false
        }
    }

    /**
     * Builds one entry per device sensor per matching name, with type set to the map key; names
     * with no sensor on the device add nothing, so the list can be empty.
     */
    private fun getList(): JSONArray {
        val ret = JSONArray()
        for ((name, type) in sensorTypes) {
            sensorManager.getSensorList(type.type).forEach {
                val obj = JSONObject()

                obj.put("type", name)
                obj.put("id", it.id)
                obj.put("name", it.name)
                obj.put("vendor", it.vendor)
                obj.put("version", it.version)
                obj.put("stringType", it.stringType)
                obj.put("typeId", it.type)
                obj.put("maxDelay", it.maxDelay)
                obj.put("minDelay", it.minDelay)
                obj.put("maximumRange", it.maximumRange)
                obj.put("power", it.power)
                // A mode outside these four is sent as its number in text form.
                obj.put(
                    "reportingMode", when (it.reportingMode) {
                        Sensor.REPORTING_MODE_CONTINUOUS -> "continuous"
                        Sensor.REPORTING_MODE_ONE_SHOT -> "oneShot"
                        Sensor.REPORTING_MODE_ON_CHANGE -> "onChange"
                        Sensor.REPORTING_MODE_SPECIAL_TRIGGER -> "specialTrigger"
                        else -> it.reportingMode.toString()
                    }
                )
                obj.put("resolution", it.resolution)
                obj.put("isAdditionalInfoSupported", it.isAdditionalInfoSupported)
                obj.put("isDynamicSensor", it.isDynamicSensor)
                obj.put("isWakeUpSensor", it.isWakeUpSensor)
                ret.put(obj)
            }
        }
        return ret
    }

    @Deprecated("Should use onRequestPermissionsResult, but it doesn't work, so using this")
    override fun onRequestPermissionResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        synchronized(permissionsMap) {
            // An interrupted request comes back with empty arrays: every waiter is answered as
            // refused, and a later start asks again.
            if (permissions.isEmpty()) {
                permissionsMap.values.flatten().forEach { it.resume(PackageManager.PERMISSION_DENIED) }
                permissionsMap.clear()
            }
            // grantResults[idx] belongs to permissions[idx]; idx also advances for null names so
            // the pairing holds.
            var idx = 0
            permissions.forEach {
                // Removing the entry lets a later start for the same permission issue a fresh
                // request.
                it?.also { perm ->
                    permissionsMap.remove(perm)?.forEach { cont ->
                        cont.resume(grantResults[idx]);
                    }
                }
                idx++
            }
        }
    }

    // Waiters for the same permission share one system request
    private suspend fun requestPermission(perm: String): Int =
        suspendCancellableCoroutine { continuation ->
            synchronized(permissionsMap) {
                // The first waiter creates the list and issues the request inside the lock, so a
                // caller arriving meanwhile joins that list instead of asking again.
                val listOfRequests = permissionsMap[perm]
                if (listOfRequests != null) {
                    listOfRequests.add(continuation)
                } else {
                    permissionsMap[perm] = mutableListOf(continuation)
                    cordova.requestPermissions(this, requestCode, arrayOf(perm))
                }
            }
        }

    /**
     * Throws for an unknown type, a refused permission or no matching sensor, and execute turns
     * these into error callbacks. On success nothing is sent from here: readings arrive later
     * through the listener's kept callback.
     */
    internal suspend fun startSensor(callbackContext: CallbackContext, options: JSONObject) {
        val sensorType = sensorTypes[options.optString("type")] ?: throw Exception("unknown_type")

        val type = sensorType.type

        // Only types that declare a permission are checked, and the request is skipped when it is
        // already granted.
        sensorType.permission?.also { perm ->
            if (cordova.activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                if (requestPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    throw Exception("permission_not_granted")
                }
            }
        }

        // With an id, only a sensor of this type carrying that id is taken; without one, the
        // default sensor. Either may be null.
        val sensor =
            if (options.has("id")) options.getInt("id").let { id ->
                sensorManager.getSensorList(type).find { it.id == id }
            }
            else sensorManager.getDefaultSensor(type)

        sensor ?: throw Exception("no_sensor_found")

        val listener = SensorListener(callbackContext, sensor)

        // One-shot sensors need a trigger request instead of a listener registration, and both
        // calls return false when the system refuses. For other modes, delayMode wins when
        // present, otherwise rate: rate 0.5 gives 500000 µs, and the default maxLatency of 0 gives
        // 0.
        val success =
            if (sensor.reportingMode != Sensor.REPORTING_MODE_ONE_SHOT) sensorManager.registerListener(
                listener,
                sensor,
                // rate and maxLatency are in seconds; the SensorManager takes microseconds.
                options.optInt("delayMode", (options.optDouble("rate", 0.033333) * 1_000_000.0).toInt()),
                (options.optDouble("maxLatency", .0) * 1_000_000.0).toInt()
            ) else sensorManager.requestTriggerSensor(listener, sensor)
        if (success) {
            listeners.add(listener)
        } else {
            // Failure is reported without throwing and the listener is not kept, so stop calls
            // will not see it.
            callbackContext.error("not_registered")
        }
    }

    private fun stopAll() {
        // Iterates a snapshot so stopListener can remove entries; a failure on one listener is
        // printed and the rest are still stopped.
        for (l in listeners.toTypedArray()) {
            try {
                stopListener(l)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun stopListener(l: SensorListener) {
        if (l.sensor.reportingMode != Sensor.REPORTING_MODE_ONE_SHOT) {
            sensorManager.unregisterListener(l)
        } else {
            // A null sensor cancels the trigger requests tied to this listener.
            if (!sensorManager.cancelTriggerSensor(l, null)) {
                throw Exception("trigger_not_cancelled")
            }
        }
        // Removal happens only after the system call returns without throwing, so a failed cancel
        // leaves the listener listed.
        listeners.remove(l)
    }

    /**
     * Runs when the web view reloads or navigates, so no listener keeps sending to a callback from
     * the old page.
     */
    override fun onReset() {
        stopAll()
        super.onReset()
    }

    private fun stopSensor(options: JSONObject) {
        val sensorType = sensorTypes[options.optString("type")] ?: throw Exception("unknown_type")

        val type = sensorType.type
        // Matches on type only, so every running sensor of this type stops whatever id it was
        // started with; an exception from one ends the loop and becomes the call's error.
        val filtered = listeners.filter { it.sensor.type == type }

        filtered.forEach {
            stopListener(it)
        }
    }

    /**
     * Acts as both a continuous and a trigger listener, so one class covers every reporting mode;
     * each instance serves the callback of one start call.
     */
    private class SensorListener(
        private val callbackContext: CallbackContext, val sensor: Sensor
    ) : TriggerEventListener(), SensorEventListener {
        override fun onTrigger(event: TriggerEvent?) {
            event?.also { fire(it.values) }
        }

        override fun onSensorChanged(event: SensorEvent?) {
            event?.also { fire(it.values) }
        }

        fun fire(valueFloat: FloatArray) {
            val values = JSONArray(valueFloat)
            val res = PluginResult(PluginResult.Status.OK, values)
            // keepCallback leaves the JavaScript callback open, so every reading reaches the same
            // success handler.
            res.keepCallback = true
            callbackContext.sendPluginResult(res)
        }

        /**
         * Accuracy changes are not forwarded to the app.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

    }
}

/**
 * Built once on first access; the keys are the type names the app sends to startSensor and
 * stopSensor and gets back from getInfo.
 */
internal val sensorTypes: Map<String, SensorType> by lazy {
    mutableMapOf(
        "accelerometer" to SensorType(Sensor.TYPE_ACCELEROMETER),
        "ambien_temperature" to SensorType(Sensor.TYPE_AMBIENT_TEMPERATURE),
        "game_rotation_vector" to SensorType(Sensor.TYPE_GAME_ROTATION_VECTOR),
        "geomagnetic_rotation_vector" to SensorType(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
        "gravity" to SensorType(Sensor.TYPE_GRAVITY),
        "gyroscope" to SensorType(Sensor.TYPE_GYROSCOPE),
        "light" to SensorType(Sensor.TYPE_LIGHT),
        "linear_acceleration" to SensorType(Sensor.TYPE_LINEAR_ACCELERATION),
        "magnetic_field" to SensorType(Sensor.TYPE_MAGNETIC_FIELD),
        "motion_detect" to SensorType(Sensor.TYPE_MOTION_DETECT),
        "pose6dof" to SensorType(Sensor.TYPE_POSE_6DOF),
        "pressure" to SensorType(Sensor.TYPE_PRESSURE),
        "proximity" to SensorType(Sensor.TYPE_PROXIMITY),
        "relative_humidity" to SensorType(Sensor.TYPE_RELATIVE_HUMIDITY),
        "rotation_vector" to SensorType(Sensor.TYPE_ROTATION_VECTOR),
        "significant_motion" to SensorType(Sensor.TYPE_SIGNIFICANT_MOTION),
        "stationary_detect" to SensorType(Sensor.TYPE_STATIONARY_DETECT),
        "step_counter" to SensorType(
            Sensor.TYPE_STEP_COUNTER, Manifest.permission.ACTIVITY_RECOGNITION
        ),
        "step_detector" to SensorType(
            Sensor.TYPE_STEP_DETECTOR, Manifest.permission.ACTIVITY_RECOGNITION
        ),
    ).also {
        // heading needs API 33 and hinge_angle API 30, so each is added only where the platform
        // defines it; toMap then yields a read-only copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it["heading"] = SensorType(Sensor.TYPE_HEADING)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            it["hinge_angle"] = SensorType(Sensor.TYPE_HINGE_ANGLE)
        }
    }.toMap()
}
