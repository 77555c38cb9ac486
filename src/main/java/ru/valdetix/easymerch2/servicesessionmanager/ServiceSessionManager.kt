/*
 * Hosts numbered, stateful sessions in a bound Android service and drives them through raw Binder
 * transactions that each begin with a nonzero session id. A create call registers a session from
 * the subclass factory. Message-part calls splice text into that session's buffer. A run call
 * parses the buffer as JSON and executes it in a coroutine. Cleanup unregisters and closes the
 * session. Results return through a ResultReceiver as the read end of a pipe, and a separate
 * thread fills the pipe.
 */
package ru.valdetix.easymerch2.servicesessionmanager

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.system.ErrnoException
import android.util.Log
import com.google.ai.edge.litert.LiteRtException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.valdetix.easymerch2.litertruntime.LiteRTRuntimeException

class ServiceSessionManager {
    /**
     * Transaction codes are chained upward from the first user transaction code, so each action
     * has a distinct value; RESULT_RESULT is the code given to the receiver.
     */
    companion object {
        const val RESULT_RESULT = 0

        const val ACTION_RUN = IBinder.FIRST_CALL_TRANSACTION

        const val ACTION_CLEANUP = ACTION_RUN + 1

        const val ACTION_MESSAGE_PART = ACTION_CLEANUP + 1

        const val ACTION_CREATE_SESSION = ACTION_MESSAGE_PART + 1
    }

    abstract class Service: android.app.Service() {
        /**
         * A supervisor job lets one failing session coroutine end without cancelling the others;
         * onDestroy cancels it to stop all pending work.
         */
        private val serviceJob = SupervisorJob()

        private val scope = CoroutineScope(serviceJob + Dispatchers.Default)

        /**
         * Keyed by the client-chosen session id and concurrent, so lookups and removals work from
         * binder threads and coroutines without holding the sessions lock.
         */
        val sessions: MutableMap<Int, Session> = ConcurrentHashMap()

        /**
         * Called once per new session id, inside the sessions lock; a throw here makes the create
         * transaction return false.
         */
        protected abstract fun createSession(): Session

        override fun onBind(intent: Intent?): IBinder {
            return LocalBinder()
        }

        override fun onDestroy() {
            super.onDestroy()
            serviceJob.cancel()
            // Sessions still registered are closed with the service.
            sessions.values.forEach { it.cleanup() }
            sessions.clear()
        }

        private inner class LocalBinder: Binder() {
            /**
             * The rest of the parcel is read in the field order that each action expects, and no
             * reply is written; false signals a malformed or unknown request.
             */
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                val action = code - IBinder.FIRST_CALL_TRANSACTION
                val sessionId = data.readInt()
                // Id 0 is rejected, so it can never name a session.
                if (sessionId == 0) {
                    return false
                }
                if (action == ACTION_CREATE_SESSION) {
                    // The lock makes check-and-insert atomic: concurrent creates for one id yield
                    // one session, and a repeated create keeps the existing session and still
                    // returns true.
                    synchronized(sessions) {
                        if (sessions[sessionId] == null) {
                            try {
                                sessions[sessionId] = createSession()
                            } catch (e: Throwable) {
                                Log.e("ServiceSessionManager", "Could not create session")
                                e.printStackTrace()
                                return false
                            }
                        }
                    }
                    return true
                }
                val session = sessions[sessionId] ?: return false
                when (action) {
                    ACTION_RUN -> {
                        // This string is passed to run as the action, while the options object is
                        // parsed from the buffered message parts.
                        val jsonOptions = data.readString() ?: return false
                        val result = ResultReceiver.CREATOR.createFromParcel(data)
                        // The transaction returns before execution finishes; the result arrives
                        // later through the receiver.
                        scope.launch {
                            session.run(jsonOptions, result)
                        }
                    }
                    ACTION_MESSAGE_PART -> {
                        val message = data.readString() ?: return false
                        val startIndex = data.readInt()
                        val endIndex = data.readInt()
                        val capacity = data.readInt()
                        // A rejected part is logged and reported as false, and the buffer keeps
                        // its previous contents.
                        try {
                            session.setMessagePart(message, startIndex, endIndex, capacity)
                        } catch (e: IllegalArgumentException) {
                            Log.e("ServiceSessionManager", "Invalid message part")
                            return false
                        }
                    }
                    ACTION_CLEANUP -> {
                        // Removal comes first, so later transactions for this id fail at once;
                        // close runs asynchronously and its errors are only logged.
                        scope.launch {
                            try {
                                sessions.remove(sessionId)
                                session.cleanup()
                            } catch (e: Throwable) {
                                Log.e("ServiceSessionManager", "Could not cleanup session")
                                e.printStackTrace()
                            }
                        }
                    }
                    else -> {
                        return false
                    }
                }
                return true
            }
        }
    }

    abstract class Session(private val service: Service) {
        /**
         * Null until the first part arrives and reset to null after every run.
         */
        private var stringBuilder: StringBuilder? = null

        /**
         * Hook for subclasses to release resources; the base version does nothing.
         */
        open fun close() {

        }

        @Throws(
            ErrnoException::class,
            LiteRtException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class,
            JSONException::class,
            LiteRTRuntimeException::class,
            ServiceSessionError::class
        )
        /**
         * run catches any throwable from here and turns it into an error result.
         */
        abstract suspend fun execute(action: String, options: JSONObject): JSONObject

        /**
         * Writes message over startIndex..endIndex, which appends or overwrites. Example: buffer
         * abcdef with part XY at 2..4 gives abXYef; an append uses start = end = current length.
         */
        fun setMessagePart(message: String, startIndex: Int, endIndex: Int, capacity: Int) {
            require(capacity >= 0) { "Invalid capacity" }
            if (stringBuilder == null) {
                // Capacity is only a size hint, capped at the first part's length.
                stringBuilder = StringBuilder(minOf(capacity, message.length))
            }
            val builder = stringBuilder ?: return
            // startIndex may equal the length, which allows an append, but never exceed it, so no
            // gap can form.
            require(startIndex >= 0 && startIndex <= builder.length && endIndex >= startIndex) {
                "Invalid message part range"
            }
            builder.replace(startIndex, endIndex, message)
        }

        /**
         * Errors go out as a JSON object with one error field, through the same pipe as normal
         * results.
         */
        fun sendError(receiver: ResultReceiver, message: String) {
            sendResult(receiver, JSONObject().apply {
                put("error", message)
            }.toString())
        }

        fun sendResult(receiver: ResultReceiver, message: String) {
            // If no pipe can be created, the receiver is never called.
            val pipe = try { ParcelFileDescriptor.createPipe() } catch (e: Throwable) {
                Log.e("ServiceSessionManager", "Could not create result pipe")
                e.printStackTrace()
                return
            }
            val readSide = pipe[0]
            val writeSide = pipe[1]
            // Writing on its own thread keeps the caller from blocking while the reader drains the
            // pipe; closing the stream ends the data.
            Thread {
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use {
                        it.write(message.toByteArray())
                    }
                } catch (e: Throwable) {
                    Log.e("ServiceSessionManager", "Could not write result")
                    e.printStackTrace()
                }
            }.start()
            try {
                receiver.send(RESULT_RESULT, Bundle().apply { putParcelable("fd", readSide) })
            } catch (e: Throwable) {
                Log.e("ServiceSessionManager", "Could not send result")
                e.printStackTrace()
            } finally {
                try {
                    // The local read end is closed after the send attempt, whether or not the send
                    // succeeded.
                    readSide.close()
                } catch (ignored: Throwable) { }
            }
        }

        suspend fun run(action: String, receiver: ResultReceiver) {
            try {
                // With no buffered parts, the null builder becomes the text null, which JSONObject
                // rejects, so an error result is sent.
                val message = JSONObject(stringBuilder.toString())
                sendResult(receiver, execute(action, message).toString())
            } catch (e: OutOfMemoryError) {
                sendError(receiver, "out_of_memory")
                service.stopSelf()
            } catch (e: Throwable) {
                Log.e("ServiceSessionManager", "run error")
                e.printStackTrace()
                sendError(receiver, e.message ?: e.toString())
            }
            // Runs after both success and error, so each run needs freshly sent message parts.
            stringBuilder = null
        }

        /**
         * Called both by cleanup transactions and from the service's onDestroy.
         */
        fun cleanup() {
            this.close()
        }
    }
}
