/*
 * Starts the Cordova activity and loads its configured launch page into the WebView.
 */
package ru.valdetix.easymerch2

import android.os.Bundle
import org.apache.cordova.CordovaActivity

class MainActivity : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }
}
