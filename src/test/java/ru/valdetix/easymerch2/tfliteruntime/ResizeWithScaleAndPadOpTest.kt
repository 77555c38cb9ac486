/*
 * Checks ResizeWithScaleAndPadOp on TensorImages made from ARGB bitmaps, reading the results back
 * as rows of colour ints. Shrinking averages source pixels, enlarging fills the target, and any
 * space left over stays zero.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.tensorflow.lite.support.image.TensorImage

/** Drawing on a Canvas needs Robolectric's native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResizeWithScaleAndPadOpTest {
    private fun bitmap(width: Int, height: Int, vararg colours: Int) =
        Bitmap.createBitmap(colours, width, height, Bitmap.Config.ARGB_8888)

    private fun TensorImage.pixels() = bitmap.let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }

    @Test
    fun resizeWithScaleAndPadShrinksByAveragingEnlargesAndPads() {
        val shrunk = ResizeWithScaleAndPadOp(2, 2).apply(TensorImage.fromBitmap(
            bitmap(4, 2, Color.rgb(0, 0, 0), Color.rgb(100, 0, 0), Color.rgb(0, 50, 0), Color.rgb(0, 50, 0),
                Color.rgb(0, 0, 0), Color.rgb(100, 0, 0), Color.rgb(0, 50, 0), Color.rgb(0, 50, 0))))
        // The 4×2 picture scales by 0.5 into 2×1, with each output pixel averaging a 2×2 block
        // (red 100/2 = 50, green 50). The second row is padding. Alpha is forced opaque except on
        // zero pixels, so padding still reads 0.
        assertEquals(listOf(Color.rgb(50, 0, 0), Color.rgb(0, 50, 0), 0, 0), shrunk.pixels().map { if (it == 0) 0 else it or Color.BLACK })

        val enlarged = ResizeWithScaleAndPadOp(4, 4).apply(TensorImage.fromBitmap(bitmap(1, 1, Color.rgb(10, 20, 30))))
        assertEquals(4, enlarged.width)
        assertEquals(4, enlarged.height)
        assertTrue(enlarged.pixels().all { it or Color.BLACK == Color.rgb(10, 20, 30) })
    }

}
