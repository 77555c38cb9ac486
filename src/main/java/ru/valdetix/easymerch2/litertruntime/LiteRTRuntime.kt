/*
 * Exposes a Cordova plugin whose actions are dispatched by name in execute. The actions getInfo,
 * run and closeSession go through executeWithSession: it reads the options object, runs on
 * Cordova's thread pool, gets a session for those options from ServiceSession, and passes it to
 * the action's block. The getDeviceInfo action instead reports SoC and NPU details. It reads the
 * SoC from Build on newer Android, and otherwise from system properties with a name-based guess at
 * the vendor. onReset clears every LiteRTService session.
 */
package ru.valdetix.easymerch2.litertruntime

import android.os.Build
import com.google.ai.edge.litert.BuiltinNpuAcceleratorProvider
import java.io.BufferedReader
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSession

class LiteRTRuntime : CordovaPlugin() {
    /**
     * The block runs inside runBlocking on a pool thread, so execute returns before any result;
     * the block or the catch must finish the callback. Reading args index 0 happens on the calling
     * thread, so a missing or non-object argument throws a JSONException out of execute itself.
     */
    private fun executeWithSession(
        callbackContext: CallbackContext,
        args: JSONArray,
        block: suspend (session: ServiceSession, options: JSONObject) -> Unit
    ) {
        val options = args.getJSONObject(0)
        cordova.threadPool.execute {
            runBlocking {
                var session : ServiceSession? = null
                try {
                    session = ServiceSession.getOrCreateSession(options, LiteRTService::class.java, cordova.context)
                    block(session, options)
                } catch (e: Exception) {
                    // Any failure, including one from block, closes the session if one was
                    // obtained. An error during close is ignored so that the first error is the
                    // one reported.
                    try { session?.close() } catch (e: Exception) {}
                    e.printStackTrace()
                    // If the exception has no message, its toString text is sent instead.
                    callbackContext.error(e.message ?: e.toString())
                }
            }
        }
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // getInfo and run differ only in the action string they pass to session.run. Both add
        // sessionId to the returned object so the caller can reuse or close that session.
        when (action) {
            "getInfo" -> {
                executeWithSession(callbackContext, args) { session, options ->
                    val result = session.run(action, options)
                    result.put("sessionId", session.id)
                    callbackContext.success(result)
                }
                return true
            }
            "run" -> {
                executeWithSession(callbackContext, args) { session, options ->
                    val result = session.run(action, options)
                    result.put("sessionId", session.id)
                    callbackContext.success(result)
                }
                return true
            }

            "getDeviceInfo" -> {
                cordova.threadPool.execute {
                    try {
                        val socModel: String
                        val socManufacturer: String
                        // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Android 12 API level 31
                            socManufacturer = Build.SOC_MANUFACTURER
                            socModel = Build.SOC_MODEL
                        } else {
                            // With an empty ro.soc.model and ro.board.platform "mt6765", socModel
                            // becomes "mt6765". Without ro.soc.manufacturer, getSocManufacturer
                            // then returns "MediaTek".
                            socModel = getprop("ro.soc.model") ?: getprop("ro.board.platform") ?: "unknown"
                            socManufacturer = getprop("ro.soc.manufacturer") ?: getSocManufacturer(socModel)
                        }

                        val result = JSONObject()
                        result.put("socManufacturer", socManufacturer)
                        result.put("socModel", socModel)
                        // Gives an empty string when the preference is not set.
                        result.put("litertVersion", preferences.getString("LITERT_VERSION", ""))
                        val npuAcceleratorProvider = BuiltinNpuAcceleratorProvider(cordova.context)
                        result.put("npuProvider", JSONObject().apply {
                            put("isDeviceSupported", npuAcceleratorProvider.isDeviceSupported())
                            put("isLibraryReady", npuAcceleratorProvider.isLibraryReady)
                        });
                        callbackContext.success(result)
                    } catch(e: Exception) {
                        callbackContext.error(e.message ?: e.toString())
                    }
                }
                return true
            }

            "closeSession" -> {
                executeWithSession(callbackContext, args) { session, options ->
                    session.close()
                    callbackContext.success()
                }
                return true
            }
        }
        // Returning false tells Cordova the action is not handled.
        return false
    }

    private fun getprop(name: String): String? {
        // An exec failure throws here and reaches the catch in getDeviceInfo.
        val process = Runtime.getRuntime().exec(arrayOf("getprop", name))
        val stream = process.inputStream
        val reader = BufferedReader(stream.reader())
        // Only the first output line is used. Blank output becomes null, so the caller falls back
        // to the next source. The process and its pipes are let go once it is read.
        val result = reader.use { it.readLine() }
        process.destroy()
        return result?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Matching ignores case and checks prefixes only: "SM8550" becomes "sm8550" and gives
     * "Qualcomm", "sc9863" gives "Unisoc", and anything unmatched gives "unknown".
     */
    private fun getSocManufacturer(socModel: String): String {
        val socModelLower = socModel.lowercase()
        return when {
            socModelLower.startsWith("kirin") || socModelLower.startsWith("hisi") -> "HiSilicon"
            socModelLower.startsWith("mt") || socModelLower.startsWith("helio") || socModelLower.startsWith("dimensity") -> "MediaTek"
            socModelLower.startsWith("msm") || socModelLower.startsWith("sm") || socModelLower.startsWith("sdm") || socModelLower.startsWith("snapdragon") || socModelLower.startsWith("qcom") -> "Qualcomm"
            socModelLower.startsWith("exynos") || socModelLower.startsWith("s5e") -> "Samsung"
            socModelLower.startsWith("tensor") -> "Google"
            socModelLower.startsWith("unisoc") || socModelLower.startsWith("ums") || socModelLower.startsWith("sc") -> "Unisoc"
            else -> "unknown"
        }
    }

    /**
     * Blocks the calling thread until the sessions are cleared, before the base reset runs.
     */
    override fun onReset() {
        runBlocking {
            ServiceSession.clearAll(LiteRTService::class.java)
        }
        super.onReset()
    }
}
