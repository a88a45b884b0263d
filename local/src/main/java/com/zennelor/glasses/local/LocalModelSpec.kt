package com.zennelor.glasses.local

/**
 * One local-model tier — weights download into app-private storage on first
 * use; [sha256] is the checksum verified after download.
 */
data class LocalModelSpec(
    val id: String,
    val displayName: String,
    val fileName: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    /** Free filesystem MB needed to install this variant. */
    val requiredMb: Long,
    val autoEligible: Boolean,
    val nCtx: Int,
    val contextBudgetTokens: Int,
    val systemSuffix: String,
)
