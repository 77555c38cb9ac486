package ru.valdetix.easymerch2.nativeresizer

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * NativeResizer — нативный image-процессинг.
 *
 * Результат возвращается в ByteBuffer, который заполняет native-код.
 *  - cropX = -1 как маркер "нет crop"
 *  - numThreads передаётся в native как число потоков
 */
class NativeResizer {

    /**
     * Метод resize; передаётся в native как value.
     */
    enum class ResizeMethod(val value: Int) {
        AREA(0),
        BILINEAR(1),
        AUTO(2);
    }

    /**
     * Rotation applied during processing.
     */
    enum class Rotation(val value: Int) {
        NONE(0),
        CW90(1),
        CW180(2),
        CW270(3);

        /**
         * Axis swapping is used to compute output dimensions in load() and loadAndPreprocess().
         */
        val swapsAxes: Boolean get() = this == CW90 || this == CW270
    }

    /**
     * Image — загружается native-кодом, decode + preprocess.
     *
     * @param imagePath путь к файлу изображения
     */
    class Image(imagePath: String) : AutoCloseable {
        /**
         * Zero marks the image as closed. Every native call goes through requireOpen(), which
         * checks this.
         */
        private var handle: Long = 0L
        var rotation: Rotation = Rotation.NONE
            set(value) {
                field = value
            }

        // Base rotation combined with the per-call rotation.
        private fun effectiveRotation(runtime: Rotation): Rotation {
            // Base and per-call rotations add as quarter turns mod 4. For example, CW90 (1) plus
            // CW270 (3) gives 4 % 4 = 0, which is NONE. The result is always in 0..3, so first()
            // always finds a match.
            val combined = (rotation.value + runtime.value) % 4
            return Rotation.values().first { it.value == combined }
        }

        init {
            handle = nativeLoad(imagePath)
            // The base rotation starts at NONE. Rotations set later are combined with each call's
            // rotation.
            rotation = Rotation.NONE
        }

        /**
         * Throws IllegalStateException once close() has run. This also covers width and height.
         */
        private fun requireOpen(): Long {
            if (handle == 0L) error("Image is closed")
            return handle
        }

        /** Source width, without rotation. */
        val width: Int
            get() = nativeGetWidth(requireOpen())

        /** Source height, without rotation. */
        val height: Int
            get() = nativeGetHeight(requireOpen())

        /**
         * Resize + preprocess; результат — float32 на канал в native byte order.
         *
         * @param width target width
         * @param height target height
         * @param mean per-channel mean для normalization
         * @param std per-channel std
         * @param method resize method
         * @param cropX -1 = без crop; ≥0 = x offset в source
         * @param cropY -1 = без crop; ≥0 = y offset в source
         * @param cropW crop ширина
         * @param cropH crop высота
         * @param channelsFirst true = CHW, false = HWC
         * @param letterbox true = letterbox; false = stretch
         * @param numThreads 1..N; 1 = сингл-тред
         * @param padColor 3 элемента для letterbox padding; null = по умолчанию
         * @param rotation runtime rotation applied on top of base (0=NONE, 1=CW90, 2=CW180, 3=CW270)
         */
        fun resizeAndPreprocess(
            width: Int, height: Int,
            mean: FloatArray,
            std: FloatArray,
            method: ResizeMethod = ResizeMethod.AUTO,
            cropX: Int = -1, cropY: Int = -1, cropW: Int = -1, cropH: Int = -1,
            channelsFirst: Boolean = false,
            letterbox: Boolean = false,
            numThreads: Int = 1,
            padColor: FloatArray? = null,
            rotation: Rotation = Rotation.NONE,
        ): ByteBuffer {
            // Native code receives padColor unvalidated, so an RGB triple is enforced before the
            // call. Null selects the native default.
            require(padColor == null || padColor.size == 3) { "padColor must have 3 elements" }
            val h = requireOpen()
            // Crop is enabled only by cropX >= 0. cropY, cropW and cropH are then passed
            // unchecked. With cropX negative, the other three values are ignored.
            val crop = if (cropX >= 0) intArrayOf(cropX, cropY, cropW, cropH) else null
            // This is 3 channels of float32 at 4 bytes each. For 224x224 that is 224*224*3*4 =
            // 602112 bytes. Native byte order keeps reads through asFloatBuffer() consistent with
            // the native writes.
            val buf = ByteBuffer.allocateDirect(width * height * 3 * 4).order(ByteOrder.nativeOrder())
            nativePreprocessFloat(
                h, width, height,
                method.value, mean, std, crop, channelsFirst, letterbox, numThreads, padColor, effectiveRotation(rotation).value, buf,
            )
            return buf
        }

        /**
         * Resize only — без preprocess. Результат — 3 байта на пиксель.
         *
         * @param rotation runtime rotation applied on top of base (0=NONE, 1=CW90, 2=CW180, 3=CW270)
         */
        fun resize(
            width: Int, height: Int,
            method: ResizeMethod = ResizeMethod.AUTO,
            cropX: Int = -1, cropY: Int = -1, cropW: Int = -1, cropH: Int = -1,
            channelsFirst: Boolean = false,
            letterbox: Boolean = false,
            numThreads: Int = 1,
            padColor: FloatArray? = null,
            rotation: Rotation = Rotation.NONE,
        ): ByteBuffer {
            require(padColor == null || padColor.size == 3) { "padColor must have 3 elements" }
            val h = requireOpen()
            val crop = if (cropX >= 0) intArrayOf(cropX, cropY, cropW, cropH) else null
            // One byte per channel, so byte order does not matter here.
            val buf = ByteBuffer.allocateDirect(width * height * 3)
            nativePreprocessBytes(
                h, width, height,
                method.value, crop, channelsFirst, letterbox, numThreads, padColor, effectiveRotation(rotation).value, buf,
            )
            return buf
        }

        /**
         * Preprocess only — без resize, на полном разрешении (или размере crop).
         *
         * @param rotation runtime rotation applied on top of base (0=NONE, 1=CW90, 2=CW180, 3=CW270)
         */
        fun loadAndPreprocess(
            mean: FloatArray, std: FloatArray,
            cropX: Int = -1, cropY: Int = -1, cropW: Int = -1, cropH: Int = -1,
            channelsFirst: Boolean = false,
            numThreads: Int = 1,
            rotation: Rotation = Rotation.NONE,
        ): ByteBuffer {
            val h = requireOpen()
            val crop = if (cropX >= 0) intArrayOf(cropX, cropY, cropW, cropH) else null
            // With a crop, the output size is cropW x cropH. Without one, it is the full source
            // size, read before rotation is applied.
            val outW = crop?.get(2) ?: nativeGetWidth(h)
            val outH = crop?.get(3) ?: nativeGetHeight(h)
            val actualRotation = effectiveRotation(rotation)
            // A 90° or 270° turn swaps the output axes. A 640x480 crop with CW90 yields a 480x640
            // buffer, and native code writes exactly that many pixels.
            val actW = if (actualRotation.swapsAxes) outH else outW
            val actH = if (actualRotation.swapsAxes) outW else outH
            val buf = ByteBuffer.allocateDirect(actW * actH * 3 * 4).order(ByteOrder.nativeOrder())
            nativePreprocessFloat(
                h, actW, actH,
                ResizeMethod.AUTO.value, mean, std, crop, channelsFirst, false, numThreads, null, actualRotation.value, buf,
            )
            return buf
        }

        /**
         * Load only — без resize и preprocess, 3 байта на пиксель на полном разрешении (или размере crop).
         *
         * @param rotation runtime rotation applied on top of base (0=NONE, 1=CW90, 2=CW180, 3=CW270)
         */
        fun load(
            cropX: Int = -1, cropY: Int = -1, cropW: Int = -1, cropH: Int = -1,
            channelsFirst: Boolean = false,
            numThreads: Int = 1,
            rotation: Rotation = Rotation.NONE,
        ): ByteBuffer {
            val h = requireOpen()
            val crop = if (cropX >= 0) intArrayOf(cropX, cropY, cropW, cropH) else null
            val outW = crop?.get(2) ?: nativeGetWidth(h)
            val outH = crop?.get(3) ?: nativeGetHeight(h)
            val actualRotation = effectiveRotation(rotation)
            val actW = if (actualRotation.swapsAxes) outH else outW
            val actH = if (actualRotation.swapsAxes) outW else outH
            val buf = ByteBuffer.allocateDirect(actW * actH * 3)
            nativePreprocessBytes(
                h, actW, actH,
                ResizeMethod.AUTO.value, crop, channelsFirst, false, numThreads, null, actualRotation.value, buf,
            )
            return buf
        }

        /**
         * Освобождает native handle; повторный вызов ничего не делает.
         */
        override fun close() {
            // Zeroing the handle after release makes a second close() a no-op. It also prevents a
            // released handle from reaching native code again.
            if (handle != 0L) {
                nativeRelease(handle)
                handle = 0L
            }
        }

        companion object {
            @JvmStatic private external fun nativeLoad(imagePath: String): Long
            @JvmStatic private external fun nativeGetWidth(handle: Long): Int
            @JvmStatic private external fun nativeGetHeight(handle: Long): Int
            @JvmStatic private external fun nativeRelease(handle: Long)
            @JvmStatic private external fun nativePreprocessFloat(
                handle: Long, width: Int, height: Int,
                method: Int,
                mean: FloatArray, std: FloatArray,
                crop: IntArray?,
                channelsFirst: Boolean, letterbox: Boolean, numThreads: Int, padColor: FloatArray?, rotation: Int,
                outBuffer: ByteBuffer,
            )
            @JvmStatic private external fun nativePreprocessBytes(
                handle: Long, width: Int, height: Int,
                method: Int,
                crop: IntArray?,
                channelsFirst: Boolean, letterbox: Boolean, numThreads: Int, padColor: FloatArray?, rotation: Int,
                outBuffer: ByteBuffer,
            )
        }
    }
}
