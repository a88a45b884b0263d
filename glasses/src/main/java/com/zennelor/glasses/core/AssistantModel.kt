/*
 * Mutable record of an assistant model's id, label, description, reasoning flag and provider.
 */
package com.zennelor.glasses.core

data class AssistantModel(
    var id: String,
    var label: String,
    var description: String,
    var reasoningCapable: Boolean,
    var provider: String,
) {
    companion object
}
