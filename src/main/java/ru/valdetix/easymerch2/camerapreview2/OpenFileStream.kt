package ru.valdetix.easymerch2.camerapreview2

import java.io.FileOutputStream

// Открывает поток для записи снимка в файл по указанному пути
internal suspend fun openFileStream(path: String): FileOutputStream {
    // Creates or truncates the file, throwing FileNotFoundException if it cannot be opened.
    return FileOutputStream(path)
}
