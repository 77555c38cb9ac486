/*
 * Serves the Cordova "run" action by moving the work onto Cordova's thread pool and blocking there
 * on the suspending run. That run reuses a session found by the given sessionId, or else creates
 * one with an expiration time. It then runs the session on the raw options and sends back the
 * result with the session id added. JSONOptions wraps a JSONObject so that absent keys give null
 * or a default instead of throwing, and concatBuffers joins byte buffers into one.
 */
package ru.valdetix.easymerch2.tfliteruntime

import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class TFLiteRuntime : CordovaPlugin() {

    /**
     * Returns true only for "run" and answers later through callbackContext, while any other
     * action returns false so Cordova treats it as unhandled.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        if (action == "run") {
            cordova.threadPool.execute {
                // runBlocking lets the pool thread call the suspending run, and that thread stays
                // busy until run finishes.
                runBlocking {
                    try {
                        // This throws if args has no object at index 0, which is reported as an
                        // error below, because run catches its own exceptions.
                        val options = args.getJSONObject(0)
                        this@TFLiteRuntime.run(callbackContext, options)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        callbackContext.error(ex.message)
                    }
                }
            }
            return true
        }

        return false
    }

    private suspend fun getSession(options: JSONOptions): TFLiteSession {
        // If a sessionId is given but its lookup returns null, this falls through to creating a
        // new session, so the result carries a different id.
        options.getInt("sessionId")?.let { TFLiteSession.getSession(it) }?.let { return it }

        // Defaults to 60000 when the key is absent.
        val sessionExpirationTime = options.getInt("sessionExpirationTime", 60*1000).toLong()
        return TFLiteSession.createSession(cordova.context, sessionExpirationTime)
    }

    suspend fun run(callbackContext: CallbackContext, optionsJSON: JSONObject) {
        try {
            val options = JSONOptions(optionsJSON)
            val session = getSession(options)
            val result = session.run(optionsJSON)
            // The caller must send this id back as sessionId to reuse the session.
            result.put("sessionId", session.id)
            callbackContext.success(result)
        } catch (ex: Exception) {
            ex.printStackTrace()
            callbackContext.error(ex.message)
        }
    }

    class TFLiteRuntimeException(message: String) : Exception(message);

    open class JSONOptions(private val options: JSONObject) {
        companion object {
            fun <T> map(arr: JSONArray): List<T> {
                return map<T, T>(arr) { it }
            }

            fun <T, K> map(arr: JSONArray, block: (it: T) -> K): List<K> {
                val result = ArrayList<K>(arr.length())
                for (n in 0 until arr.length()) {
                    // The cast to T is unchecked, so a wrong element type only fails where the
                    // element is later used as T.
                    result.add(block(arr.get(n) as T))
                }
                return result
            }
        }

        fun has(key: String): Boolean {
            return options.has(key)
        }

        fun getBool(key: String): Boolean {
            // An absent key gives false instead of throwing.
            return has(key) && options.getBoolean(key)
        }

        /**
         * Returns null only when the key is absent, because a key holding JSON null still passes
         * has() and makes getInt throw.
         */
        fun getInt(key: String): Int? {
            if (!has(key))
                return null
            return options.getInt(key)
        }

        fun getInt(key: String, defaultValue: Int): Int {
            if (!has(key))
                return defaultValue
            return options.getInt(key)
        }

        fun getFloat(key: String, defaultValue: Float): Float {
            if (!has(key))
                return defaultValue
            return options.getDouble(key).toFloat()
        }

        fun getString(key: String): String? {
            if (!has(key))
                return null
            return options.getString(key)
        }

        fun getArray(key: String): JSONArray? {
            if (!has(key))
                return null
            return options.getJSONArray(key)
        }
    }

    companion object {
        const val TAG = "TFLiteRuntime"
    }
}

/** Concatenate a list of byte-buffers. */
fun concatBuffers(buffers: List<ByteBuffer>): ByteBuffer {
    // Sums remaining(), so only the bytes between each buffer's position and limit are copied, and
    // put then advances each source buffer's position.
    val totalSize = buffers.fold(0) { s, b -> s + b.remaining() }
    val buffer = ByteBuffer.allocate(totalSize)
    if(buffers.isNotEmpty()) {
        // The result takes the first buffer's byte order, and an empty list gives a zero-capacity
        // buffer.
        buffer.order(buffers[0].order())
    }
    buffers.forEach { buffer.put(it) }
    // rewind sets the position back to 0 so that readers see all totalSize bytes.
    buffer.rewind()
    return buffer
}
