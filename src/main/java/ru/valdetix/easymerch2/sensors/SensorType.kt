/*
 * Pairs an Android sensor type constant with its optional runtime permission.
 */
package ru.valdetix.easymerch2.sensors

internal data class SensorType(val type: Int, val permission: String? = null)
