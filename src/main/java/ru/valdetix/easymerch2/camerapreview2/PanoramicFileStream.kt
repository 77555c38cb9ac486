/*
 * Opens an output stream at filePath, creating or truncating the file.
 */
package ru.valdetix.easymerch2.camerapreview2

import java.io.File
import java.io.FileOutputStream

internal fun Camera2.panoramicFileStream(filePath: String) = FileOutputStream(
    File(
        filePath
    )
)
