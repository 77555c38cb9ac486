package ru.valdetix.easymerch2

import android.view.View
import android.view.ViewGroup
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.apache.cordova.engine.SystemWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Starts MainActivity the way Android does: created, started and resumed. */
fun startMainActivity(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Cordova's WebView as MainActivity shows it. */
fun MainActivity.systemWebView(): SystemWebView = findView(window.decorView) ?: error("no SystemWebView")

private fun findView(view: View): SystemWebView? = when (view) {
    is SystemWebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it)) }
    else -> null
}

@Suppress("UNCHECKED_CAST")
fun <T : CordovaPlugin> MainActivity.plugin(service: String): T =
    systemWebView().cordovaWebView.pluginManager.getPlugin(service) as T

/** A CallbackContext that keeps every result the plugin sends, for the test to read. */
class RecordingCallback(webView: org.apache.cordova.CordovaWebView) : CallbackContext("test", webView) {
    val results = LinkedBlockingQueue<PluginResult>()

    override fun sendPluginResult(pluginResult: PluginResult) {
        results.add(pluginResult)
    }

    /** Waits for the next result, running the main looper meanwhile so posted work goes on. */
    fun next(timeoutSeconds: Long = 20): PluginResult {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (System.nanoTime() < deadline) {
            results.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
            ShadowLooper.idleMainLooper()
        }
        throw AssertionError("no plugin result within $timeoutSeconds s")
    }
}

/** Calls an action as the web UI's exec does, and gives the callback that receives the answer. */
fun MainActivity.exec(service: String, action: String, vararg args: Any?): RecordingCallback {
    val callback = RecordingCallback(systemWebView().cordovaWebView)
    check(plugin<CordovaPlugin>(service).execute(action, JSONArray(args), callback)) { "$service.$action not handled" }
    return callback
}

/** The answer as the web UI reads it: a string answer as it is, any other as its JSON text. */
val PluginResult.text: String get() = strMessage ?: message

val PluginResult.json: org.json.JSONObject get() = org.json.JSONObject(message)

val PluginResult.ok: Boolean get() = status == PluginResult.Status.OK.ordinal
