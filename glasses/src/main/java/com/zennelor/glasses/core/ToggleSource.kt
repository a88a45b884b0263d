/*
 * Records where a toggle change came from; ToggleClient.put defaults to UI.
 */
package com.zennelor.glasses.core

public enum class ToggleSource {
    UI,
    VOICE_COMMAND,
    AUTOMATION_TRIGGER,
}
