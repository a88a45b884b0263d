/*
 * Outcome of speaking: Ok is a singleton with no data, while Err carries an AudioError.
 */
package com.zennelor.glasses.core

sealed class RealMetaSpeakResult {
    object Ok : RealMetaSpeakResult()
    data class Err(val error: AudioError) : RealMetaSpeakResult() {
        companion object
    }

    companion object
}
