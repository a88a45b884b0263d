package com.zennelor.glasses.core

/** Desired capture quality. */
enum class AudioQuality {
    /**
     * AudioRecordConfig defaults to STANDARD, so recordings made without a choice use it.
     */
    STANDARD, HIGH;

    companion object
}
