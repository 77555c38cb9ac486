/*
 * Holds a box as an Android Rect, paired with an optional rotation from NativeResizer.
 */
package ru.valdetix.easymerch2.litertruntime

import android.graphics.Rect
import ru.valdetix.easymerch2.nativeresizer.NativeResizer

class BBox(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    val rotation: NativeResizer.Rotation? = null,
) {
    val rect: Rect = Rect(left, top, right, bottom)
}
