package com.zennelor.glasses.htc

/**
 * How [HtcEagleAdapter] picks its [ViveGlassClient]. Default [AUTO]: the simulator in a
 * debuggable (debug) build, the real [ViveGlassKit] otherwise. A real app can force
 * [REAL] to exercise the real kit in a debug build.
 */
enum class HtcAdapterMode {
    /** Debuggable build → simulator, else the real [ViveGlassKit]. */
    AUTO,

    /** Always the real [ViveGlassKit] (exercise the real kit even in a debug build). */
    REAL,

    /** The simulator; only honoured in a debuggable build. */
    SIMULATOR,
}
