package com.zennelor.glasses.core.assistant

/**
 * One tool the local model may call mid-generation: [schemaJson] is the
 * function's parameter schema as JSON, or null.
 */
data class LocalBrainTool(
    val name: String,
    val description: String,
    val schemaJson: String?,
)
