package com.zennelor.glasses.core

/** An image drawn at icon size, or filling its box. */
enum class ImageSize {
    ICON, FILL;

    companion object
}
