/*
 * Builds a recognition session wired to partial, final and error callbacks; a null result means no
 * session could be created.
 */
package com.zennelor.glasses.core.runtime

import com.zennelor.glasses.core.TranscriptionConfig

interface SttSessionFactory {
    fun makeSession(
        config: TranscriptionConfig,
        onPartial: (String, Double) -> Unit,
        onFinal: (String, Long, Long, Double) -> Unit,
        onError: (Throwable) -> Unit
    ): SttSession?
}
