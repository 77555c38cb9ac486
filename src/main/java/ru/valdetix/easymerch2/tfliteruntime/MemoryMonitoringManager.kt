/*
 * Tracks device memory through ActivityManager.MemoryInfo, which update() refreshes and the free,
 * threshold and total getters read in MiB. startMonitoring() runs a Timer task that refreshes the
 * info, keeps the lowest free value seen, calls every registered callback while free memory is
 * near the system threshold, and can trigger GC. takeSnapshot() stores that lowest value under a
 * label and restarts tracking from the current free value. stopMonitoring() cancels the timer and
 * drops both snapshots and callbacks, so callbacks must be registered again after each stop.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.app.ActivityManager
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

class MemoryMonitoringManager(private val activityManager: ActivityManager){

    private val memoryInfo = ActivityManager.MemoryInfo()

    init {
        update()
    }

    fun update(){
        activityManager.getMemoryInfo(memoryInfo)
    }

    /**
     * Values are in MiB (bytes divided by div, truncated) and are only as fresh as the last
     * update() call.
     */
    val freeMemory: Long get() = memoryInfo.availMem / div
    val thresholdMemory: Long get() = memoryInfo.threshold / div
    val totalMemory: Long get() = memoryInfo.totalMem / div

    private val snapshotList: MutableList<Pair<String, Long>> = mutableListOf()
    private var monitoringMinMemory: Long = Long.MAX_VALUE

    private var timer = Timer()

    /**
     * Returns the live list rather than a copy, so stopMonitoring() empties what callers hold.
     */
    val snapshots get() = snapshotList

    fun onMemoryExceeded(block: () -> Unit){
        onMemoryExceededEvents.add(block)
    }

    var showDebug = false

    fun startMonitoring() {
        // A cancelled Timer takes no new task, so each start gets a fresh one.
        timer.cancel()
        timer = Timer()
        monitoringMinMemory = freeMemory
        if(showDebug) debugMemory("monitoring_start")
        var tickCount = 0L
        timer.schedule(object : TimerTask() {
            override fun run() {
                update()
                monitoringMinMemory = min(monitoringMinMemory, freeMemory)
                // Fires on every tick while the condition holds, on the Timer thread; e.g. with a
                // threshold of 140 and a margin of 10, it fires at 149 MiB free but not at 150.
                if(freeMemory - memoryExceedThreshold < thresholdMemory) onMemoryExceededEvents.forEach {
                    it.invoke()
                }
                // Tick 0 counts, so GC runs on the first tick and on every tenth tick after it.
                if(autoGCEnabled && tickCount % 10 == 0L){
                    System.gc()
                }
                tickCount++
                if(showDebug) debugMemory("monitoring_update")
            }
        }, monitoringIntervalDuration, monitoringIntervalDuration)
    }

    var monitoringIntervalDuration: Long = 30
    var memoryExceedThreshold: Long = 10
    var autoGCEnabled: Boolean = false

    fun stopMonitoring() {
        timer.cancel()
        snapshotList.clear()
        onMemoryExceededEvents.clear()
    }

    fun takeSnapshot(message: String){
        snapshotList.add(message to monitoringMinMemory)
        monitoringMinMemory = freeMemory
        if(showDebug) debugMemory(message)
    }

    fun debugMemory(message: String){
        Log.d("TFLiteRuntime", "MEMORY DEBUG $message free = $freeMemory threshold = $thresholdMemory total = $totalMemory")
    }

    private val onMemoryExceededEvents: MutableList<() -> Unit> = CopyOnWriteArrayList()

    companion object {
        const val div: Long = 1024 * 1024
    }

}
