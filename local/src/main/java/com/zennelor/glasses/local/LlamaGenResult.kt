package com.zennelor.glasses.local

/** Outcome of one prompt pass: generated text plus token counts and timings. */
class LlamaGenResult(
    val text: String,
    val promptTokens: Int,
    val reusedTokens: Int,
    val generatedTokens: Int,
    val promptSeconds: Double,
    val generateSeconds: Double,
)
