/*
 * Outcome of a speak request: success, or failure carrying an AudioError.
 */
package com.zennelor.glasses.core

sealed class SpeakResult {
    object Ok : SpeakResult()
    data class Err(val error: AudioError) : SpeakResult() {
        companion object
    }

    companion object
}
