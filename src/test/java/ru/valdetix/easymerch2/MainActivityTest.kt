/*
 * Checks that a started MainActivity registers each listed Cordova service under a plugin class of
 * the same simple name and loads the start page.
 */
package ru.valdetix.easymerch2

import org.apache.cordova.CordovaPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val services = listOf(
        "CameraPreview2", "DeeplinkProxy", "EMScreenRecorder", "EMSecurity", "EMTriangulation",
        "ImageStitcher", "LiteRTRuntime", "Sensors", "SyncStorage", "TFLiteRuntime",
    )

    @Test
    fun startsWithTheTenPluginsAndTheStartPage() {
        val activity = startMainActivity().get()
        for (service in services) {
            val plugin = activity.plugin<CordovaPlugin>(service)
            // A service mapped to a class with another simple name fails here, even if a plugin is
            // found.
            assertEquals(service, plugin.javaClass.simpleName)
            println("plugin $service: ${plugin.javaClass.name}")
        }
        val page = shadowOf(activity.systemWebView()).lastLoadedUrl
        println("page: $page")
        // Cordova serves the app's www assets from https://localhost/.
        assertEquals("https://localhost/index.html", page)
    }
}
