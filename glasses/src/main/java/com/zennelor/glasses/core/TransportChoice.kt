package com.zennelor.glasses.core

/**
 * User-facing selection: which transport family to attempt.
 *
 * - [Auto] leaves the choice of transport to the library.
 * - [RealMeta] forces the Meta glasses path.
 * - [SystemAudio] forces the audio-only path.
 * - [Simulated] forces a simulator path ([Simulated.Local] or
 *   [Browser][Simulated.Browser]).
 */
public sealed interface TransportChoice {
    /** Let the library pick the transport. */
    public data object Auto : TransportChoice

    /** Force the Meta glasses path. */
    public data object RealMeta : TransportChoice

    /** Force the system-audio path. */
    public data object SystemAudio : TransportChoice

    /** Force a simulator path. */
    public sealed interface Simulated : TransportChoice {
        /** Use the in-process simulator. */
        public data object Local : Simulated

        /** Use the browser viewer at [url]; null when no URL is given. */
        public data class Browser(val url: String? = null) : Simulated
    }
}
