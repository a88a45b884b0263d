package com.zennelor.glasses.core

/** What the glasses speaker plays of the PCM an app sends. */
enum class OutgoingAudioFidelity {
    /** Played at the rate it was sent. */
    HiFi,

    /** Carried over a narrowband (telephony-grade) link. */
    Narrowband,
}
