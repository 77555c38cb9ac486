package ru.valdetix.easymerch2

import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

/** Loads native-lib the way the app does: LiteRTService loads it when its class starts. */
fun loadNativeLib() {
    Class.forName("ru.valdetix.easymerch2.litertruntime.LiteRTService")
}

/** Writes a PNG whose pixels are the given RGB values, row by row. */
fun writePng(file: File, width: Int, height: Int, rgb: (x: Int, y: Int) -> Int): File {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb(x, y))
    ImageIO.write(image, "png", file)
    return file
}

/** A detailed scene: smooth shading, random blocks and fine noise, the same for every seed. */
fun scene(width: Int, height: Int, seed: Long = 7): BufferedImage {
    val random = Random(seed)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    for (x in 0 until width) {
        val shade = (128 + 100 * Math.sin(x / 37.0)).toInt()
        g.color = java.awt.Color(shade, 255 - shade, (x * 3) % 256)
        g.drawLine(x, 0, x, height)
    }
    repeat(width * height / 400) {
        g.color = java.awt.Color(random.nextInt(256), random.nextInt(256), random.nextInt(256))
        g.fillRect(random.nextInt(width), random.nextInt(height), 4 + random.nextInt(24), 4 + random.nextInt(24))
    }
    g.dispose()
    return image
}

fun BufferedImage.crop(x: Int, width: Int): BufferedImage = getSubimage(x, 0, width, height)

/** Each pixel replaced by the mean of its size x size neighbourhood. */
fun BufferedImage.blurred(size: Int): BufferedImage {
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val r = size / 2
    for (y in 0 until height) for (x in 0 until width) {
        var red = 0; var green = 0; var blue = 0; var n = 0
        for (dy in -r..r) for (dx in -r..r) {
            val px = x + dx; val py = y + dy
            if (px in 0 until width && py in 0 until height) {
                val c = getRGB(px, py)
                red += c shr 16 and 255; green += c shr 8 and 255; blue += c and 255; n++
            }
        }
        out.setRGB(x, y, (red / n shl 16) or (green / n shl 8) or (blue / n))
    }
    return out
}

fun BufferedImage.save(file: File): File = file.also { ImageIO.write(this, "png", it) }

/** A short video: the frames as an animated GIF, which OpenCV reads through FFmpeg. */
fun writeGifVideo(file: File, frames: List<BufferedImage>): File {
    val writer = ImageIO.getImageWritersByFormatName("gif").next()
    ImageIO.createImageOutputStream(file).use { output ->
        writer.output = output
        writer.prepareWriteSequence(null)
        for (frame in frames) {
            val type = ImageTypeSpecifier.createFromRenderedImage(frame)
            val metadata = writer.getDefaultImageMetadata(type, null)
            val root = metadata.getAsTree(metadata.nativeMetadataFormatName) as IIOMetadataNode
            val control = IIOMetadataNode("GraphicControlExtension").apply {
                setAttribute("disposalMethod", "none"); setAttribute("userInputFlag", "FALSE")
                setAttribute("transparentColorFlag", "FALSE"); setAttribute("delayTime", "10")
                setAttribute("transparentColorIndex", "0")
            }
            root.appendChild(control)
            metadata.setFromTree(metadata.nativeMetadataFormatName, root)
            writer.writeToSequence(IIOImage(frame, null, metadata), null)
        }
        writer.endWriteSequence()
    }
    return file
}
