/*
 * Connects the GGUF catalog to the assistant's local tier and gives app code catalog, download,
 * delete, Auto and fit queries. register stores two hooks in LocalTierRegistry: a brain factory
 * that builds an OnDeviceLocalBrain per known model id, and an Auto resolver that defers to
 * AutoModelSelection on each call. The other methods look entries up in LocalModels and pass file
 * work to LocalModelStore. The private memory readout feeds both the brain and deviceFit.
 */
package com.zennelor.glasses.local

import android.app.ActivityManager
import android.content.Context
import com.zennelor.glasses.core.AutoResolution
import com.zennelor.glasses.core.CloudFallbackReason
import com.zennelor.glasses.core.assistant.LocalTierRegistry

/**
 * One-stop wiring + query surface for the GGUF on-device tier.
 * Registers the `.gguf` brain factory (every catalog model loads through the
 * same [OnDeviceLocalBrain] path) and exposes the Auto catalog/selection
 * seams for app code and debug probes.
 */
object ZennelorLocalTier {

    /** Installs the brain factory and the Auto resolver into [LocalTierRegistry]. */
    fun register(context: Context) {
        val app = context.applicationContext
        // Unknown ids yield null instead of a brain. A known id gets its on-disk file and a
        // lambda, so the brain reads available memory each time it invokes it rather than once at
        // creation.
        LocalTierRegistry.brainFactory = { modelId ->
            LocalModels.byId(modelId)?.let { spec ->
                OnDeviceLocalBrain(spec, LocalModelStore.fileFor(app, spec), {
                    availableMb(app)
                })
            }
        }
        // Auto: per-resolve central-contract resolution over LocalModels.ALL
        // + live device memory (see AutoModelSelection for the servedRemotely flag).
        LocalTierRegistry.autoResolver = { servedRemotely ->
            AutoModelSelection.resolve(app, servedRemotely)
        }
    }

    /** Downloadable catalog, in ladder order. */
    fun models(context: Context): List<LocalModelInfo> {
        val app = context.applicationContext
        return LocalModels.ALL.map {
            LocalModelInfo(it.id, it.displayName, it.sizeBytes, LocalModelStore.isInstalled(app, it))
        }
    }

    /** Download a catalog model. */
    suspend fun download(
        context: Context,
        modelId: String,
        onProgress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): Boolean {
        // Unknown ids throw here, unlike delete, which reports them as not deleted.
        val spec = LocalModels.byId(modelId)
            ?: throw IllegalArgumentException("unknown local model id: $modelId")
        return LocalModelStore.download(context.applicationContext, spec, onProgress)
    }

    fun delete(context: Context, modelId: String): Boolean {
        // An unknown id returns false rather than throwing.
        val spec = LocalModels.byId(modelId) ?: return false
        return LocalModelStore.delete(context.applicationContext, spec)
    }

    /** Auto: which model entry — downloaded or not — to Prepare for: the
     * Auto resolution against the real device ladder. [isLocal] false iff the
     * pick is a Cloud last resort; then [cloudReason]/[downloadTarget] say
     * why and which rung to suggest downloading. */
    data class AutoChoice(
        val modelId: String?,
        val isLocal: Boolean,
        val cloudReason: CloudFallbackReason?,
        val downloadTarget: String?,
    )

    fun autoChoice(context: Context): AutoChoice {
        /**
         * This always resolves against files on this device (servedRemotely = false), never
         * against the remote id set. A Local result keeps only its model id; a Cloud result has no
         * model id but keeps the reason and the suggested download rung.
         */
        val r = AutoModelSelection.resolve(context.applicationContext, servedRemotely = false)
        return when (r) {
            is AutoResolution.Local ->
                AutoChoice(r.modelId, true, null, null)
            is AutoResolution.Cloud ->
                AutoChoice(null, false, r.reason, r.downloadTarget)
        }
    }

    /** Device fit: the catalog entry's requiredMb vs the current
     * available-memory snapshot; a 0/unknown availability never blocks. */
    fun deviceFit(context: Context, modelId: String): DeviceFit {
        val spec = LocalModels.byId(modelId)
            ?: throw IllegalArgumentException("unknown local model id: $modelId")
        val available = availableMb(context.applicationContext)
        return DeviceFit(
            requiredMb = spec.requiredMb,
            availableMb = available,
            fits = available <= 0L || available >= spec.requiredMb,
        )
    }

    /**
     * Snapshot built by deviceFit; its values are not refreshed afterwards.
     */
    data class DeviceFit(val requiredMb: Long, val availableMb: Long, val fits: Boolean)

    /** Current available memory in MB (also handed to the brain). 0 if unknown. */
    private fun availableMb(context: Context): Long {
        /**
         * A missing ActivityManager returns 0, which deviceFit treats as unknown and lets pass.
         */
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return 0L
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        /**
         * Converts bytes to whole MiB, rounded down.
         */
        return info.availMem shr 20
    }

    /**
     * Catalog row for app code: totalBytes comes from the entry's sizeBytes, and isInstalled
     * reflects disk state at the moment models was called.
     */
    data class LocalModelInfo(
        val id: String,
        val displayName: String,
        val totalBytes: Long,
        val isInstalled: Boolean,
    )
}
