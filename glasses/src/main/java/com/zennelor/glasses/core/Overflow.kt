package com.zennelor.glasses.core

/** How a tree taller than the panel is handled: AUTO lets the panel decide. */
enum class Overflow {
    AUTO, PAGINATE, CLIP;

    companion object
}
