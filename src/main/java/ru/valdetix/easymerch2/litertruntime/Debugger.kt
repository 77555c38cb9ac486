/*
 * Records timing checkpoints: each call appends a message and the milliseconds since the previous
 * call, optionally also logging them.
 */
package ru.valdetix.easymerch2.litertruntime

import android.os.SystemClock
import android.util.Log
import org.json.JSONArray

class Debugger(var showLog: Boolean = false) {
    val json = JSONArray()
    /**
     * The first call measures from construction.
     */
    private var lastTs = SystemClock.elapsedRealtime()

    operator fun invoke(message: String) {
        val ts = SystemClock.elapsedRealtime()
        val delta = ts - lastTs
        lastTs = ts
        // Entries are flattened in pairs, for example ["load", 12, "run", 5].
        json.put(message)
        json.put(delta)
        if (showLog) {
            Log.d("LiteRTDebugger", "$message time = $delta")
        }
    }
}
