package com.zennelor.glasses.core

/** The overflow policy after resolving AUTO against a panel. */
enum class EffectiveOverflow {
    PAGINATE, CLIP;

    companion object
}
