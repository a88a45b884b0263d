package com.zennelor.glasses.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Where the tests write their renders: `sdk/target/ui-renders/NAME.png`. */
internal val RENDER_DIR = File("target/ui-renders")

/**
 * Renders [content] headless at [width] x [height] px (density 2) after [timeMs] of frame time,
 * writes it to [RENDER_DIR] as `NAME.png`, and returns the picture for pixel checks.
 */
internal fun renderPng(
    name: String,
    width: Int,
    height: Int,
    timeMs: Long = 0,
    content: @Composable () -> Unit,
): BufferedImage {
    val scene = ImageComposeScene(width, height, Density(2f), content = content)
    try {
        return writePng(name, scene.render(timeMs * 1_000_000))
    } finally {
        scene.close()
    }
}

/** Writes a rendered [image] to [RENDER_DIR] as `NAME.png` and returns it for pixel checks. */
internal fun writePng(name: String, image: Image): BufferedImage {
    RENDER_DIR.mkdirs()
    val file = File(RENDER_DIR, "$name.png")
    file.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    return ImageIO.read(file)
}

/** The ARGB colour at ([x], [y]) as 0xAARRGGBB. */
internal fun BufferedImage.argb(x: Int, y: Int): Int = getRGB(x, y)
