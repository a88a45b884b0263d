package com.zennelor.glasses.ui

/**
 * Marker annotation for the library's UI-state escape hatch.
 *
 * The library exposes the consumer-implemented Glasses Connection Page
 * contract so that consumers can build a fully custom UI that observes the
 * same underlying state the library-built sheet renders. New
 * connection-page elements (status rows, indicators, etc.) ship via the
 * library and must be added to the consumer's custom UI manually.
 */
@Retention(AnnotationRetention.BINARY)
@RequiresOptIn(
    message = "Using ZennelorEscapeHatch APIs opts out of library-driven connection UI updates. " +
        "When Zennelor ships new connection-page elements (new status rows, new indicators " +
        "like battery), you must add them to your custom UI manually.",
    level = RequiresOptIn.Level.WARNING,
)
/**
 * BINARY retention keeps the marker in compiled classes, so opt-in checks reach dependent modules.
 * The WARNING level lets unopted callers compile with a warning.
 */
public annotation class ZennelorEscapeHatch
