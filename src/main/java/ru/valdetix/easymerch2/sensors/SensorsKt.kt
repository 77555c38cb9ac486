package ru.valdetix.easymerch2.sensors

import android.Manifest
import android.hardware.Sensor
import android.os.Build

/**
 * Keys are the "type" names accepted from JavaScript and reported by getInfo. The map is built
 * once, on first access.
 */
internal val sensorTypes: Map<String, SensorType> by lazy {
    // The step sensors carry ACTIVITY_RECOGNITION, which startSensor asks for at runtime if it is
    // not yet granted.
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
        // Types newer than the device's API level are left out, so requests for them fail with
        // unknown_type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it["heading"] = SensorType(Sensor.TYPE_HEADING)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            it["hinge_angle"] = SensorType(Sensor.TYPE_HINGE_ANGLE)
        }
    }.toMap()
}
