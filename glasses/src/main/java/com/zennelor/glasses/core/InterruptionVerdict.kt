/*
 * The answer a classify call gives for speech heard during agent speech.
 */
package com.zennelor.glasses.core

enum class InterruptionVerdict {
    INTERRUPT, BACKCHANNEL, IGNORE;

    companion object
}
