package com.zennelor.glasses.core

/**
 * Audio interface earcon sounds.
 */
enum class EarconSound { 
    /**
     * Declaration order fixes each entry's ordinal; reordering changes any ordinal-based value.
     */
    CONFIRMATION, ERROR, NOTIFICATION, START, STOP, COMPLETE;

    companion object
}
