package com.zennelor.glasses.core

/** Version of this SDK, as sent to the simulator, the backend and telemetry. */
object LibraryVersion {
    const val VERSION: String = "1.0.0"
}
