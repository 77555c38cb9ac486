/*
 * Suspends until getCameraProvider yields the camera provider, then returns it.
 */
package ru.valdetix.easymerch2.camerapreview2

internal suspend fun Camera2.closeProviderJob() = getCameraProvider()
