package com.zennelor.glasses.core.impl

/**
 * Stream and usage observability callbacks: stream start/stop (with duration on stop), camera
 * captures and speaker output. [onCapture] and [onSpeak] default to no-ops.
 */
interface StreamLifecycleHook {
    /**
     * Implementors must handle start and stop; capture and speak are optional overrides.
     */
    fun onStart(streamType: String, props: Map<String, Any?>)
    /**
     * The duration is supplied on stop, so implementors need not time streams themselves.
     */
    fun onStop(streamType: String, props: Map<String, Any?>, durationMs: Long)

    /** A camera capture of the given [kind], with its [outcome]. */
    fun onCapture(
        kind: String,
        outcome: String,
        durationMs: Long?,
        errorCode: String? = null,
        source: String? = null,
        sizeBytes: Long? = null,
    ) {}

    /** A speaker output, with its [outcome]; [charCount] is the length of the spoken text. */
    fun onSpeak(
        outcome: String,
        durationMs: Long?,
        bargedIn: Boolean? = null,
        charCount: Int? = null,
        errorCode: String? = null,
    ) {}
}
