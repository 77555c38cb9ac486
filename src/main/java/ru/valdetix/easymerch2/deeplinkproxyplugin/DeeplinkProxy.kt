/*
 * Exposes two Cordova actions to JavaScript: one hands a JSON result to the registered
 * ProxyActivity, the other reports whether one is registered. execute dispatches by action name,
 * and any Exception or Error thrown on the way is answered through callbackContext.error rather
 * than escaping to Cordova.
 */
package ru.valdetix.easymerch2.deeplinkproxyplugin

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class DeeplinkProxy : CordovaPlugin() {

    companion object {
        private const val TAG = "DeeplinkProxy"
        private const val ACTION_RETURN_RESULT = "sendResult"
        private const val ACTION_IS_ACTIVE = "isActive"
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        try {
            when (action) {
                ACTION_RETURN_RESULT -> returnResult(args, callbackContext)
                ACTION_IS_ACTIVE -> isActive(callbackContext)
                else -> {
                    callbackContext.error("Unknown action: $action")
                    // An unknown action answers an error and returns false, while known actions
                    // return true even when they fail and report the failure through the callback.
                    return false
                }
            }
            return true

        } catch (e: Exception) {
            callbackContext.error(e.message)
            return true
        } catch (e: Error) {
            callbackContext.error(e.message)
            return true
        }
    }

    private fun returnResult(args: JSONArray, callbackContext: CallbackContext) {
        val data = args.getJSONObject(0)
        val options = args.getJSONObject(1)
        // args[0] is the result payload and args[1] the options; getBoolean throws when cancel is
        // missing, and execute turns that into an error callback.
        val resultCode = if (options.getBoolean("cancel")) {
            ProxyActivity.RESULT_CANCELED
        } else {
            ProxyActivity.RESULT_OK
        }

        // optString gives "" when proxy_uid is absent, which never matches a generated uid. With
        // no live ProxyActivity the call answers an error.
        ProxyActivity.sendResult(resultCode, data ?: JSONObject(), options.optString(ProxyActivity.DEEPLINK_PARAM_PROXY_ID) ?: "", {
            callbackContext.success("Result sent")

            // Runs only after ProxyActivity has set its result and before it finishes; the Cordova
            // activity's whole task is then moved to the back.
            cordova.activity?.moveTaskToBack(true)
        })
    }

    private fun isActive(callbackContext: CallbackContext) {
        val isActive = ProxyActivity.isActive()
        val result = JSONObject()
        result.put("isActive", isActive)
        result.put("message", if (isActive) "ProxyActivity is active" else "ProxyActivity not active")
        callbackContext.success(result)
    }
}
