/*
 * Keeps numbered sessions that each bind to TFLiteService, send it JSON options in a binder
 * transaction and return the parsed JSON reply. The companion creates sessions and tracks them in
 * a shared map. The map, the id counter and the idle timers change only on one single-thread
 * dispatcher. Each run cancels the session's idle timer and arms it again afterwards; when it
 * fires, the session closes, unbinds and leaves the map.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlin.concurrent.schedule
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.valdetix.easymerch2.tfliteruntime.TFLiteRuntime.TFLiteRuntimeException

class TFLiteSession private constructor(private val context: Context, private val timeout: Long) {
    private var timeoutTask: TimerTask? = null
    @SuppressLint("UseSparseArrays")
    companion object {
        /**
         * Incremented only while a session is constructed, which createSession does on
         * sessionsStateContext, so ids start at 1 and none repeats within a process.
         */
        private var sessionsSeq: Int = 0
        internal val sessionsMap = HashMap<Int, TFLiteSession>()
        private val sessionsStateContext
                = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        /** One thread runs every session's idle timeout. */
        private val timer = Timer()

        /**
         * Returns null for an unknown or closed id. A found session has its pending idle timeout
         * cancelled, so it cannot close while the caller holds it.
         */
        suspend fun getSession(sessionId: Int): TFLiteSession? {
            return withContext(sessionsStateContext) {
                sessionsMap[sessionId]?.apply { cancelTimeout() }
            }
        }

        suspend fun createSession(context: Context, timeout: Long): TFLiteSession {
            return withContext(sessionsStateContext) { TFLiteSession(context, timeout) }
        }
    }

    /**
     * Initialised before the init block runs, so the map entry uses the new id; the third session
     * created gets 3.
     */
    val id = ++sessionsSeq

    init {
        sessionsMap[id] = this
    }

    // Closes the session once it has stayed idle for `timeout` ms
    private suspend fun startTimeout() {
        withContext(sessionsStateContext) {
            // The task runs on the Timer thread, so close is driven there with runBlocking. run
            // cancels any earlier task before arming a new one.
            timeoutTask = timer.schedule(timeout) {
                runBlocking { close() }
            }
        }
    }

    internal suspend fun cancelTimeout() {
        withContext(sessionsStateContext) {
            timeoutTask?.cancel()
            timeoutTask = null
        }
    }

    suspend fun close() {
        withContext(sessionsStateContext) {
            sessionsMap.remove(id)
            cancelTimeout()
            connection.close()
        }
    }

    /**
     * Serves both as the bind callback and as the death recipient of the bound binder.
     * connectionContinuation is set only while connect waits for a bind result.
     */
    private val connection = object: ServiceConnection, IBinder.DeathRecipient {
        private var connectionContinuation: Continuation<IBinder>? = null
        private var mBinder: IBinder? = null
        fun close() {
            val connection = this
            mBinder?.apply {
                unlinkToDeath(connection, 0)
                context.unbindService(connection)
                System.gc()
            }
            mBinder = null
        }

        override fun binderDied() {
            close()
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            // Resumes a waiting connect with this binder. With nothing waiting, as on a later
            // reconnect, only mBinder is updated.
            connectionContinuation?.resume(binder)
            mBinder = binder
        }

        override fun onNullBinding(name: ComponentName?) {
            connectionContinuation?.resumeWithException(TFLiteRuntimeException("no_binder"))
            // The binding stays until unbound, though it gave no binder.
            context.unbindService(this)
            close()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Fails a connect that is still waiting. Clearing mBinder makes the next connect bind
            // again.
            connectionContinuation?.resumeWithException(TFLiteRuntimeException("service_disconnected"))
            if (mBinder?.isBinderAlive == true) {
                context.unbindService(this)
            }
            mBinder = null
        }

        suspend fun connect(): IBinder {
            // A live binder is reused; a dead one is dropped so that a fresh bind follows.
            mBinder?.apply {
                if (isBinderAlive) return this
                else mBinder = null
            }
            val binder = suspendCoroutine<IBinder> {
                connectionContinuation = it
                context.bindService(Intent(context, TFLiteService::class.java), this,
                    Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_ALLOW_OOM_MANAGEMENT)
            }
            // Cleared so that later callbacks cannot resume this finished coroutine. The death
            // link lets binderDied release the binding.
            connectionContinuation = null
            binder.linkToDeath(this, 0)
            return binder
        }
    }

    suspend fun run(optionsJSON: JSONObject): JSONObject {
        cancelTimeout()
        val parcel = Parcel.obtain()
        val binder = connection.connect()
        // transact returns false when the service does not handle the code. That result is checked
        // only after the idle timer is armed.
        val success = try {
            // transaction code of the service's run call
            Parcel.obtain().apply { writeString(optionsJSON.toString()) }
                .let { binder.transact(TFLiteService.ACTION_RUN, it, parcel, 0) }
        }
        catch (e: DeadObjectException) {
            throw TFLiteRuntimeException("process_terminated")
        }
        catch (e: Exception) {
            throw TFLiteRuntimeException(e.message ?: e.toString())
        }
        startTimeout()
        if (!success) throw TFLiteRuntimeException("service_transaction_error")
        // A reply that has an error key becomes an exception carrying its value; otherwise the
        // parsed object is returned.
        return JSONObject(parcel.readString() ?: throw TFLiteRuntimeException("invalid_output"))
            .also { if (it.has("error")) throw TFLiteRuntimeException(it.getString("error")) }
    }
}
