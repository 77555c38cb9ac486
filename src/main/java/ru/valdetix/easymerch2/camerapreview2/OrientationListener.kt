/*
 * Forwards each orientation change to Camera2.checkOrientation, blocking the callback until that
 * suspend call returns.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.content.Context
import android.view.OrientationEventListener
import kotlinx.coroutines.runBlocking

class OrientationListener(private val camera: Camera2, context: Context) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        runBlocking {
            camera.checkOrientation()
        }
    }
}
