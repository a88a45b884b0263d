/*
 * The catalog of local models, in ladder order from the smallest to the largest: what the app can
 * download, what the Auto engine climbs, and what each model needs to run.
 */
package com.zennelor.glasses.local

/** The GGUF models the local tier knows, by `local-…` id. */
object LocalModels {

    /** Where the weights are fetched from (runs on this machine map the host to a stand-in). */
    private const val MODEL_HOST = "https://models.example/gguf"

    /**
     * The SHA-256 the weights are checked against. The first commit gives no published checksums,
     * so every entry carries this value until they are filled in, and a download of the real
     * weights is refused.
     */
    private const val UNPUBLISHED_SHA256 = "0000000000000000000000000000000000000000000000000000000000000000"

    /** Qwen3 models think aloud unless the system prompt turns it off. */
    private const val NO_THINK = " /no_think"

    val ALL: List<LocalModelSpec> = listOf(
        spec("local-qwen25-0.5b", "Qwen2.5 0.5B", "qwen2.5-0.5b-instruct-q4_k_m.gguf", 400_000_000, 800, false, ""),
        spec("local-qwen25-1.5b", "Qwen2.5 1.5B", "qwen2.5-1.5b-instruct-q4_k_m.gguf", 1_100_000_000, 2_000, true, ""),
        spec("local-qwen3-1.7b", "Qwen3 1.7B", "qwen3-1.7b-q4_k_m.gguf", 1_300_000_000, 2_300, true, NO_THINK),
        spec("local-qwen3-4b", "Qwen3 4B", "qwen3-4b-q4_k_m.gguf", 2_500_000_000, 4_000, true, NO_THINK),
    )

    /** The entry with [id], or null for an id the catalog does not have. */
    fun byId(id: String): LocalModelSpec? = ALL.firstOrNull { it.id == id }

    private fun spec(
        id: String,
        displayName: String,
        fileName: String,
        sizeBytes: Long,
        requiredMb: Long,
        autoEligible: Boolean,
        systemSuffix: String,
    ) = LocalModelSpec(
        id = id,
        displayName = displayName,
        fileName = fileName,
        url = "$MODEL_HOST/$fileName",
        sha256 = UNPUBLISHED_SHA256,
        sizeBytes = sizeBytes,
        requiredMb = requiredMb,
        autoEligible = autoEligible,
        nCtx = 4096,
        contextBudgetTokens = 2048,
        systemSuffix = systemSuffix,
    )
}
