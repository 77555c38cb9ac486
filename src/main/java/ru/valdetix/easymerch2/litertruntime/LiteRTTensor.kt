/*
 * Wraps one named input or output tensor of a LiteRT CompiledModel, driven by a JSON options
 * object whose "name" can never change. For inputs, image entries are decoded, cropped, rotated
 * and optionally resized and normalized through NativeResizer, and a raw "data" array is packed
 * into a native-order buffer. byteBuffers chains the image buffers and then the data buffer,
 * passes them through rechunk at the tensor's required buffer size, and loadBuffer copies each
 * buffer into the model buffer. For outputs, save reads the model buffer after a run and appends
 * its values to a list that resultJSON exports and clear empties. Type, requirements and buffer
 * are fetched lazily from the model on first use, and close releases the buffer.
 */
package ru.valdetix.easymerch2.litertruntime

import android.graphics.Bitmap
import android.util.Base64
import android.util.Size
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.ExperimentalApi
import com.google.ai.edge.litert.TensorType
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import ru.valdetix.easymerch2.nativeresizer.NativeResizer

@OptIn(ExperimentalApi::class)
class LiteRTTensor(private val model: CompiledModel, val type: Type, options: JSONObject) {

    /**
     * The name is fixed at construction, and the options setter rejects any object whose "name"
     * differs, so the lazy lookups keyed by this name stay valid when options are replaced.
     */
    val name = options.str("name") ?: throw LiteRTRuntimeException("no_tensor_name")

    var options: JSONObject = options
        set(value) {
            val updatedName = value.str("name") ?: throw LiteRTRuntimeException("no_tensor_name")
            if (name != updatedName)
                throw LiteRTRuntimeException("tensor_name_is_incorrect: ${updatedName} != ${name}")
            field = value
        }

    enum class Type {
        Input,
        Output
    }

    /**
     * tensorType, tensorRequirements and buffer are each fetched from the model once; replacing
     * options later does not refresh them.
     */
    val tensorType by lazy {
        when (type) {
            Type.Input -> model.getInputTensorType(name)
            Type.Output -> model.getOutputTensorType(name)
        }
    }

    val tensorRequirements by lazy {
        when (type) {
            Type.Input -> model.getInputBufferRequirements(name)
            Type.Output -> model.getOutputBufferRequirements(name)
        }
    }

    /**
     * The buffer is created on first access, which may come from loadBuffer, save or close.
     */
    val buffer by lazy {
        when (type) {
            Type.Input -> model.createInputBuffer(name)
            Type.Output -> model.createOutputBuffer(name)
        }
    }

    /**
     * normalize, resize and hasBatches read options on every access, so unlike the lazy values
     * they follow a replaced options object.
     */
    val normalize: Boolean get() = options.optBoolean("normalize")

    val resize: Boolean get() = options.optBoolean("resize")

    /**
     * A negative dimension marks a dynamic size, so [-1, 224, 224, 3] gives true; forceHasBatches
     * returns true without reading the layout, and only the unforced path throws when the layout
     * is missing.
     */
    val hasBatches: Boolean get() =
        if (options.optBoolean("forceHasBatches"))
            true
        else
            (tensorType.layout?.dimensions ?: throw LiteRTRuntimeException("tensor_has_no_layout"))
                .any{ it < 0 }

    /**
     * Negative dimensions are dropped and the rest sorted from largest, and the two largest must
     * be equal: [1, 224, 224, 3] becomes [224, 224, 3, 1] and gives 224x224, while [1, 3, 224,
     * 320] fails because 320 != 224.
     */
    val requiredImageSize by lazy {
        val dimensions = (tensorType.layout?.dimensions ?: throw LiteRTRuntimeException("dimensions_unavailable"))
            .filter{ it > -1}.sorted().reversed()
        if (dimensions.size < 2 || dimensions[0] != dimensions[1]) {
            throw LiteRTRuntimeException("unable_to_determine_image_size")
        }
        Size(dimensions[0],dimensions[1])
    }
    /**
     * Each image and box contributes one buffer, followed by one buffer holding every "data"
     * value. The combined stream is then cut to tensorRequirements.bufferSize by rechunk.
     */
    val byteBuffers by lazy {
            sequence {
                imagesBuffers?.forEach { (it, _) -> yield(it) }
                options.optJSONArray("data")?.let { data ->
                    val numInputs = data.length()
                    // The byte count is the value count times the element width, so 10 FLOAT
                    // values need 40 bytes; BOOLEAN throws before anything is allocated.
                    val sizeInBytes = numInputs * when (tensorType.elementType) {
                        TensorType.ElementType.INT8 -> 1
                        TensorType.ElementType.INT -> 4
                        TensorType.ElementType.FLOAT -> 4
                        TensorType.ElementType.INT64 -> 8
                        TensorType.ElementType.BOOLEAN -> throw LiteRTRuntimeException("boolean_type_is_not_supported")
                    }
                    // Writes through the typed views and a duplicate leave this buffer's own position
                    // untouched; the bytes are in native order, as rechunk and loadBuffer read them.
                    ByteBuffer.allocate( sizeInBytes ).order(ByteOrder.nativeOrder()).also {
                        when (tensorType.elementType) {
                            TensorType.ElementType.INT8 -> it.duplicate().put(data.map(JSONArray::getInt).map(Int::toByte).toByteArray())
                            TensorType.ElementType.INT -> it.asIntBuffer().put(data.map(JSONArray::getInt).toIntArray())
                            TensorType.ElementType.FLOAT -> it.asFloatBuffer().put(data.map(JSONArray::getDouble).map(Double::toFloat).toFloatArray())
                            TensorType.ElementType.INT64 -> it.asLongBuffer().put(data.map(JSONArray::getLong).toLongArray())
                            TensorType.ElementType.BOOLEAN -> throw LiteRTRuntimeException("boolean_type_is_not_supported")
                        }
                        // The buffer is yielded with its position still at 0, so all of its
                        // contents remain readable downstream.
                        yield(it)
                    }
                }
            }.rechunk(tensorRequirements.bufferSize)
    }

    /**
     * This getter builds a new sequence on every access. Images are decoded only while it is
     * iterated, and each one yields one buffer per box, paired with that buffer's image size.
     */
    val imagesBuffers: Sequence<Pair<ByteBuffer, Size>>? get() = options.optJSONArray("images")?.let { imageOptions ->
            sequence {
                // Images are expanded in array order, and each image object yields one buffer per
                // box.
                imageOptions.map(JSONArray::getJSONObject).forEach { image ->
                    yieldAll(getImageBuffers(image))
                }
            }
    }

    fun imageSize(imageOptions: JSONObject): Size {
        // Both targetWidth and targetHeight are needed to override the size; with only one
        // present, the square size from the layout is used.
        return if (imageOptions.has("targetWidth") && imageOptions.has("targetHeight")) {
            Size(imageOptions.getInt("targetWidth"), imageOptions.getInt("targetHeight"))
        } else {
            requiredImageSize
        }
    }

    internal fun getImageBuffers(imageOptions: JSONObject): Sequence<Pair<ByteBuffer, Size>> {
        val imageUrl = imageOptions.str("url") ?: throw LiteRTRuntimeException("no_url")
        // Each box is turned into corner coordinates, so x=10, y=20, width=100, height=50 gives
        // BBox(10, 20, 110, 70), and a box missing any of the four keys throws invalid_box.
        val boxes = (if (imageOptions.has("boxes")) {
            imageOptions.getJSONArray("boxes").map(JSONArray::getJSONObject)
                .map {
                    if (it.has("x") && it.has("y") && it.has("width") && it.has("height")) {
                        val x = it.getInt("x")
                        val y = it.getInt("y")
                        val w = it.getInt("width")
                        val h = it.getInt("height")
                        val rotation = it.rotation("rotation")
                        BBox(x, y, x + w, y + h, rotation)
                    } else throw LiteRTRuntimeException("invalid_box")
                }
        } else {
            // Without "boxes", a single box with all coordinates at -1 is used. Its negative left
            // edge makes the size code below take the loader's own width and height.
            listOf(
                BBox(
                    -1,
                    -1,
                    -1,
                    -1
                )
            )
        })
        return sequence {
            // One loader serves every box of the image, and use closes it once iteration passes
            // the last box.
            NativeResizer.Image(imageUrl).use { loader ->
                loader.rotation = imageOptions.rotation("rotation") ?: NativeResizer.Rotation.NONE
                boxes.forEach { bbox ->
                    // Without resize the buffer has the crop's own size (the whole image's without
                    // one), with its sides swapped when the rotations add up to a quarter turn.
                    val size = if (resize) imageSize(imageOptions) else bbox.rect.let { r ->
                        val width = if (r.left >= 0) r.width() else loader.width
                        val height = if (r.left >= 0) r.height() else loader.height
                        // The sides are swapped only when exactly one of the image rotation and
                        // the box rotation swaps axes. For example, a 100x50 crop becomes Size(50,
                        // 100) if only one of them swaps, and stays 100x50 if both do or neither
                        // does.
                        if (loader.rotation.swapsAxes != (bbox.rotation ?: NativeResizer.Rotation.NONE).swapsAxes) Size(height, width) else Size(width, height)
                    }
                    yield(getImageBuffer(loader, imageOptions, bbox) to size)
                }
            }
        }
    }

    internal fun getImageBuffer(loader: NativeResizer.Image, imageOptions: JSONObject, bbox: BBox): ByteBuffer {
        // By default one thread is used, and letterboxing is on unless resizeFill is set.
        val numThreads = options.optInt("resizeNumThreads", 1)
        val keepAspectRatio = !options.optBoolean("resizeFill", false)
        val rect = bbox.rect
        val rotation = bbox.rotation ?: NativeResizer.Rotation.NONE
        val resizeSize = if (resize) imageSize(imageOptions) else null
        val padColor = options.optJSONArray("padColor")?.map { getDouble(it).toFloat() }?.toFloatArray()
        // The four loader calls cover normalize on or off crossed with resize on or off. Only the
        // resizing calls take a target size, letterbox and padColor.
        return if (normalize) {
            // When options give no "std" or "mean", these three-channel defaults are used.
            val std = options.optJSONArray("std")?.map { getDouble(it).toFloat() }?.toFloatArray() ?: floatArrayOf(0.229F, 0.224F, 0.225F)
            val mean = options.optJSONArray("mean")?.map { getDouble(it).toFloat() }?.toFloatArray() ?: floatArrayOf(0.485F, 0.456F, 0.406F)
            if (resizeSize != null) {
                loader.resizeAndPreprocess(
                    resizeSize.width,
                    resizeSize.height,
                    mean,
                    std,
                    cropX = rect.left,
                    cropY = rect.top,
                    cropW = rect.width(),
                    cropH = rect.height(),
                    letterbox = keepAspectRatio,
                    numThreads = numThreads,
                    padColor = padColor,
                    rotation = rotation,
                )
            } else {
                // Without a resize, the crop is loaded at its own size, so the buffer's size
                // matches the one getImageBuffers computes from the box.
                loader.loadAndPreprocess(
                    mean,
                    std,
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height(),
                    numThreads = numThreads,
                    rotation = rotation,
                )
            }
        } else {
            if (resizeSize != null) {
                loader.resize(
                    resizeSize.width,
                    resizeSize.height,
                    cropX = rect.left,
                    cropY = rect.top,
                    cropW = rect.width(),
                    cropH = rect.height(),
                    letterbox = keepAspectRatio,
                    numThreads = numThreads,
                    padColor = padColor,
                    rotation = rotation,
                )
            } else {
                loader.load(
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height(),
                    numThreads = numThreads,
                    rotation = rotation,
                )
            }
        }
    }

    fun infoJSON() = JSONObject().also {
        it.put("name", name)
        it.put("type", tensorType.elementType.name)
        it.put("layoutStrides", JSONArray(tensorType.layout?.strides))
        it.put("layoutRank", tensorType.layout?.rank)
        it.put("layoutDimensions", JSONArray(tensorType.layout?.dimensions))
        it.put("strides", JSONArray(tensorRequirements.strides))
        it.put("bufferSize", tensorRequirements.bufferSize)
        it.put("supportedTypes", JSONArray(tensorRequirements.supportedTypes.map{ it.name}))
        // Because imagesBuffers builds a new sequence on each access, asking for processedImages
        // decodes and resizes every image again.
        if (options.optBoolean("getProcessedImages")) {
            it.put("processedImages", JSONArray(imagesBuffers?.map { createImageBase64(it.first, it.second) }?.toList()))
        }
        if (options.optBoolean("getRequiredImageSize")) {
            it.put("requiredImageSize", JSONObject().also { size ->
                size.put("width", requiredImageSize.width)
                size.put("height", requiredImageSize.height)
            })
        }
    }

    fun close() {
        buffer.close()
    }

    private fun createImageBase64(buffer: ByteBuffer, size: Size): String {
        // Normalized buffers hold floats, and each is scaled by 255 and clamped, so 0.5 becomes
        // 127 and -0.3 becomes 0. Both branches read from the buffer's current position.
        val bytes = if (normalize) {
            val floats = buffer.asFloatBuffer()
            val floatArray = FloatArray(floats.remaining())
            floats.get(floatArray)
            floatArray.map { (it * 255.0).coerceIn(0.0,255.0).toInt().toByte() }.toByteArray()
        } else {
            ByteArray(buffer.remaining())
                .also { buffer.get(it) }
        }
        // Pixels are read as three interleaved bytes each, so bytes 255, 0, 0 pack into the opaque
        // value 0xFFFF0000.
        val pixels = IntArray(size.width * size.height)
        for (i in pixels.indices) {
            val r = (bytes[i * 3].toInt() and 0xFF)
            val g = (bytes[i * 3 + 1].toInt() and 0xFF)
            val b = (bytes[i * 3 + 2].toInt() and 0xFF)
            val a = 0xFF
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bitmap = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
        val outputStream = ByteArrayOutputStream()
        // The image is encoded as JPEG at quality 100, and the bitmap is recycled once its bytes
        // are in the stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        bitmap.recycle()
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Every remaining element from the buffer's position onward is copied into the model buffer.
     * The INT8 path advances byteBuffer's position, while the typed views leave it unchanged.
     */
    fun loadBuffer(byteBuffer: ByteBuffer) {
        when (tensorType.elementType) {
            TensorType.ElementType.INT8 -> {
                val byteArray = ByteArray(byteBuffer.remaining())
                byteBuffer.get(byteArray)
                this.buffer.writeInt8(byteArray)
            }
            TensorType.ElementType.INT -> {
                // The typed views use byteBuffer's own byte order, which the "data" path sets to
                // native.
                val intArray = IntArray(byteBuffer.asIntBuffer().remaining())
                byteBuffer.asIntBuffer().get(intArray)
                this.buffer.writeInt(intArray)
            }
            TensorType.ElementType.FLOAT -> {
                val floatArray = FloatArray(byteBuffer.asFloatBuffer().remaining())
                byteBuffer.asFloatBuffer().get(floatArray)
                this.buffer.writeFloat(floatArray)
            }
            TensorType.ElementType.INT64 -> {
                val longArray = LongArray(byteBuffer.asLongBuffer().remaining())
                byteBuffer.asLongBuffer().get(longArray)
                this.buffer.writeLong(longArray)
            }
            TensorType.ElementType.BOOLEAN -> throw LiteRTRuntimeException("boolean_type_is_not_supported")
        }
    }

    /**
     * Values build up across save calls until clear, so several runs can be collected into one
     * result.
     */
    private val results = arrayListOf<Any>()

    /**
     * The return value is addAll's result: true when the read produced at least one value, false
     * when it was empty.
     */
    fun save(): Boolean {
        return when (tensorType.elementType) {
            // NaN values are replaced with -1 before storing, so no NaN reaches the results.
            TensorType.ElementType.FLOAT -> results.addAll(this.buffer.readFloat().apply{ for (i in indices) if (get(i).isNaN()) set(i, -1F)}.toList())
            TensorType.ElementType.INT -> results.addAll(this.buffer.readInt().toList())
            TensorType.ElementType.INT8 -> results.addAll(this.buffer.readInt8().toList())
            TensorType.ElementType.INT64 -> results.addAll(this.buffer.readLong().toList())
            TensorType.ElementType.BOOLEAN -> results.addAll(this.buffer.readBoolean().toList())
        }
    }

    fun clear() {
        results.clear()
    }

    /**
     * The array lists every saved value in save order, across all runs since the last clear.
     */
    fun resultJSON(): JSONArray {
        return JSONArray(results)
    }

}
