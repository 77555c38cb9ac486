/*
 * Checks NativeResizer.Image against tiny PNGs written into a temporary folder. Each test opens an
 * Image inside use, calls load or resize with crop, rotation, method, letterbox or normalisation
 * settings, and compares the returned buffers pixel by pixel. The native library is loaded in
 * init, so it is in place before the first Image of each test instance is made. Grey pictures
 * carry the same level in all three channels, so most expectations are short lists of levels read
 * from the first channel.
 */
package ru.valdetix.easymerch2.nativeresizer

import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valdetix.easymerch2.loadNativeLib
import ru.valdetix.easymerch2.nativeresizer.NativeResizer.ResizeMethod
import ru.valdetix.easymerch2.nativeresizer.NativeResizer.Rotation
import ru.valdetix.easymerch2.writePng

@RunWith(RobolectricTestRunner::class)
class NativeResizerTest {
    @get:Rule val folder = TemporaryFolder()

    init {
        loadNativeLib()
    }

    /** A grey image from a row-major list of values. */
    private fun grey(width: Int, vararg values: Int): File =
        writePng(folder.newFile(), width, values.size / width) { x, y -> values[y * width + x] * 0x010101 }

    /**
     * Reads from position to limit, so the buffer is used up afterwards. Each signed byte is
     * masked into 0..255, so a stored 200 that reads as -56 comes back as 200.
     */
    private fun ByteBuffer.bytes() = ByteArray(remaining()).also { get(it) }.map { it.toInt() and 255 }

    /** The first channel of each pixel, for grey images. */
    private fun ByteBuffer.red() = bytes().filterIndexed { i, _ -> i % 3 == 0 }

    private fun image(file: File) = NativeResizer.Image(file.path)

    @Test
    fun loadsAnImageAndCropsItInSourcePixels() {
        // Three values per row give a 3×2 picture [1,2,3 / 4,5,6]. The crop starts at column 1 and
        // is two wide and two high, so it keeps 2,3 and 5,6.
        image(grey(3, 1, 2, 3, 4, 5, 6)).use {
            assertEquals(3, it.width)
            assertEquals(2, it.height)
            assertEquals(listOf(1, 2, 3, 4, 5, 6), it.load().red())
            assertEquals(listOf(2, 3, 5, 6), it.load(cropX = 1, cropY = 0, cropW = 2, cropH = 2).red())
        }
        // A single coloured pixel shows three bytes per pixel, in red, green, blue order, with no
        // alpha.
        val colour = writePng(folder.newFile(), 1, 1) { _, _ -> 0x102030 }
        image(colour).use { assertEquals(listOf(0x10, 0x20, 0x30), it.load().bytes()) }
    }

    @Test
    fun rotatesInQuarterTurnsClockwise() {
        image(grey(2, 1, 2, 3, 4)).use {
            assertEquals(listOf(1, 2, 3, 4), it.load(rotation = Rotation.NONE).red())
            // Turning the 2×2 picture [1,2 / 3,4] a quarter clockwise puts the left column, read
            // bottom to top, on the first row: 3,1 then 4,2.
            assertEquals(listOf(3, 1, 4, 2), it.load(rotation = Rotation.CW90).red())
            assertEquals(listOf(4, 3, 2, 1), it.load(rotation = Rotation.CW180).red())
            assertEquals(listOf(2, 4, 1, 3), it.load(rotation = Rotation.CW270).red())
            it.rotation = Rotation.CW90
            assertEquals("base and call rotations add", listOf(4, 3, 2, 1), it.load(rotation = Rotation.CW90).red())
        }
        image(grey(3, 1, 2, 3)).use { assertEquals(listOf(1, 2, 3), it.load(rotation = Rotation.CW90).red()) }
    }

    @Test
    fun resizesWithAreaBilinearOrAuto() {
        image(grey(3, 0, 0, 0, 0, 90, 0, 0, 0, 0)).use {
            // Nine pixels hold a single 90 in the middle. AREA averages them all, 90 / 9 = 10,
            // while BILINEAR samples the centre and gets 90.
            assertEquals(listOf(10), it.resize(1, 1, method = ResizeMethod.AREA).red())
            assertEquals(listOf(90), it.resize(1, 1, method = ResizeMethod.BILINEAR).red())
            assertEquals("AUTO shrinks with AREA", listOf(10), it.resize(1, 1).red())
        }
        image(grey(2, 0, 100)).use {
            // Widening [0,100] to four pixels maps the output centres to source positions -0.25,
            // 0.25, 0.75 and 1.25. These clamp and interpolate to 0, 25, 75 and 100.
            assertEquals(listOf(0, 25, 75, 100), it.resize(4, 1, method = ResizeMethod.BILINEAR).red())
            assertEquals("AUTO enlarges with BILINEAR", listOf(0, 25, 75, 100), it.resize(4, 1).red())
        }
    }

    @Test
    fun letterboxKeepsTheAspectRatioAndPads() {
        image(grey(2, 200, 200, 200, 200)).use {
            // A 2×2 picture fits a 2×4 target at scale 1, which leaves one padded row above and
            // one below. Each row is 2 pixels × 3 bytes = 6 bytes, and padColor gives one value
            // per channel.
            val padded = it.resize(2, 4, letterbox = true, padColor = floatArrayOf(10f, 20f, 30f)).bytes()
            assertEquals(listOf(10, 20, 30, 10, 20, 30), padded.take(6))
            assertEquals(List(12) { 200 }, padded.subList(6, 18))
            assertEquals(listOf(10, 20, 30, 10, 20, 30), padded.takeLast(6))
            assertEquals("no padColor pads with 0", listOf(0, 0, 200, 200, 200, 200, 0, 0), it.resize(2, 4, letterbox = true).red())
            assertEquals("without letterbox it stretches", List(8) { 200 }, it.resize(2, 4).red())
            assertThrows(IllegalArgumentException::class.java) { it.resize(2, 4, letterbox = true, padColor = floatArrayOf(1f)) }
        }
    }

    @Test
    fun normalisesFloatsInHwcOrChw() {
        val file = writePng(folder.newFile(), 2, 1) { x, _ -> if (x == 0) 0xff0000 else 0x0000ff }
        image(file).use {
            val mean = floatArrayOf(0.5f, 0f, 0f)
            val std = floatArrayOf(0.5f, 1f, 2f)
            val hwc = it.loadAndPreprocess(mean, std).asFloatBuffer().let { f -> FloatArray(f.remaining()).also { a -> f.get(a) } }
            // With channel values taken as 0..1, (value − mean) / std gives the red pixel
            // (1−0.5)/0.5 = 1, 0, 0. The blue pixel gives (0−0.5)/0.5 = −1, 0, and 1/2 = 0.5.
            assertArrayEquals(floatArrayOf(1f, 0f, 0f, -1f, 0f, 0.5f), hwc, 1e-6f)
            val chw = it.resizeAndPreprocess(2, 1, mean, std, channelsFirst = true).asFloatBuffer()
                .let { f -> FloatArray(f.remaining()).also { a -> f.get(a) } }
            // channelsFirst lays out one plane per channel: red [1,−1], green [0,0], blue [0,0.5].
            assertArrayEquals(floatArrayOf(1f, -1f, 0f, 0f, 0f, 0.5f), chw, 1e-6f)
            assertEquals(listOf(255, 0, 0, 0), it.load(channelsFirst = true).bytes().take(4))
        }
    }

    @Test
    fun closedImagesAndUndecodableFilesThrow() {
        val closed = image(grey(1, 5))
        closed.close()
        // A second close is allowed; after closing, reading width or loading throws
        // IllegalStateException.
        closed.close()
        assertThrows(IllegalStateException::class.java) { closed.width }
        assertThrows(IllegalStateException::class.java) { closed.load() }
        val text = folder.newFile("note.png").apply { writeText("not an image") }
        assertThrows(IllegalArgumentException::class.java) { image(text) }
    }
}
