package com.zennelor.glasses.core

/** Which transport was chosen. */
public enum class TransportChosen {
    /** Real Meta glasses. */
    REAL_META,
    /** Browser simulator. */
    BROWSER_SIM,
    /** Local simulator. */
    LOCAL_SIM,
    /** Projected XR display. */
    PROJECTED_XR,
    /** System audio path. */
    SYSTEM_AUDIO,
    /** Brilliant Labs glasses over BLE. */
    BRILLIANT_BLE,
    /** HTC Eagle glasses. */
    HTC_EAGLE,
    /**
     * The semicolon ends the entry list; Kotlin requires it before the companion object.
     */
    ;

    public companion object
}
