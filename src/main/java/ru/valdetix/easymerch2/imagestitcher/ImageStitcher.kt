/*
 * Exposes image-analysis routines from the "native-lib" library to Cordova's JavaScript side, with
 * each native function taking and returning JSON strings. execute maps an action name to one
 * native call and hands it to tryExecDeferred. That helper runs the call on Cordova's thread pool,
 * parses the returned string as a JSONObject, and reports through the CallbackContext. A result
 * carrying an "error" key is sent as an error; any other result is sent as success.
 */
package ru.valdetix.easymerch2.imagestitcher

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class ImageStitcher : CordovaPlugin() {

    companion object {
        const val TAG = "ImageStitcher"

        /**
         * Runs once, when the class is first initialized; a load failure is swallowed so the
         * plugin still constructs, and each later native call then throws UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("native-lib")
            } catch (_: Throwable) {
                // missing .so
            }
        }
    }

    class ImageStitcherException(message: String) : Exception(message)

    /**
     * The block receives the first argument object and must return JSON object text, for example
     * {"error":"msg"} goes to error() and any other object goes to success().
     */
    fun tryExecDeferred(callbackContext: CallbackContext, args: JSONArray, block: (JSONObject) -> String) {
        /**
         * The native work runs off the calling thread, so the callback fires later, after execute
         * has already returned.
         */
        cordova.threadPool.execute {
            try {
                val json = JSONObject(block(args.getJSONObject(0)))
                if (json.has("error")) {
                    callbackContext.error(json.getString("error"))
                } else {
                    callbackContext.success(json)
                }
            } catch (e: Exception) {
                callbackContext.error(e.message)
            } catch (e: Error) {
                callbackContext.error(e.message)
            }
        }
    }

    /**
     * Returning false for an unknown action lets Cordova report it as invalid; true only means the
     * work was queued.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "process" -> tryExecDeferred(callbackContext, args) { a -> process(a.toString()) }
            "calcLaplacian" -> tryExecDeferred(callbackContext, args) { a -> calcLaplacian(a.toString()) }
            "checkDuplicates" -> tryExecDeferred(callbackContext, args) {
                // Reads args positions 0, 1 and 2 directly rather than using the block parameter,
                // so this action needs three arguments.
                checkDuplicates(
                    args.getJSONObject(0).toString(),
                    args.getJSONObject(1).toString(),
                    args.getInt(2))
            }
            "calcFft" -> tryExecDeferred(callbackContext, args) { a -> calcFft(a.toString()) }
            "calcBrisque" -> tryExecDeferred(callbackContext, args) { a -> calcBrisque(a.toString()) }
            "calcQuality" -> tryExecDeferred(callbackContext, args) { a -> calcQuality(a.toString()) }
            "processVideo" -> tryExecDeferred(callbackContext, args) { a -> processVideo(a.toString()) }
            else -> return false
        }
        return true
    }

    /**
     * These declarations are bound at run time to functions in native-lib.
     */
    private external fun process(input: String): String
    private external fun calcLaplacian(input: String): String
    private external fun checkDuplicates(hash1StrJson: String, hash2StrJson: String, matchesThreshold: Int): String
    private external fun calcFft(input: String): String
    private external fun calcBrisque(input: String): String
    private external fun calcQuality(input: String): String
    private external fun processVideo(input: String): String
}
