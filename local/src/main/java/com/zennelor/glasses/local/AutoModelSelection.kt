/*
 * Builds the inputs for the central Auto model resolver and hands them to resolveAutoModel. Each
 * catalog entry becomes a rung with its memory need, Auto eligibility and install state. Device
 * memory is read into a budget pair, and the remote flag is passed along with both. resolve is the
 * only entry point, and ladder and deviceMemory are read fresh on every call, so the result
 * follows current installs and live memory.
 */
package com.zennelor.glasses.local

import android.app.ActivityManager
import android.content.Context
import com.zennelor.glasses.core.AutoResolution
import com.zennelor.glasses.core.DeviceMemory
import com.zennelor.glasses.core.LocalRung
import com.zennelor.glasses.core.resolveAutoModel

/**
 * App-layer input glue for the Auto engine. The selection contract
 * ([resolveAutoModel]) lives in `:core`; only the device memory readout is
 * Android-specific, and it lives here.
 *
 * `classBudgetMb` is a conservative 50% share of total RAM.
 * `availableNowMb` is the live available memory (MemoryInfo.availMem).
 */
object AutoModelSelection {

    /** Conservative fraction of total RAM assumed available for model weights. */
    private const val SUSTAINABLE_RAM_SHARE = 0.5

    /**
     * The ids counted as installed when the model is served remotely
     * (see [resolve]'s `servedRemotely`).
     */
    private val SIM_SERVED_IDS = setOf(
        "local-qwen25-1.5b",
        "local-qwen3-1.7b",
        "local-qwen3-4b",
    )

    /**
     * Resolve the Auto engine via the central [resolveAutoModel] contract.
     *
     * Each rung of [LocalModels.ALL] carries its `requiredMb` and Auto
     * eligibility. When [servedRemotely] is false a rung counts as installed
     * if its file is on this device; when true, only the ids in
     * [SIM_SERVED_IDS] count as installed.
     */
    fun resolve(context: Context, servedRemotely: Boolean): AutoResolution {
        val appContext = context.applicationContext
        val ladder = ladder(appContext, servedRemotely)
        val memory = deviceMemory(appContext)
        return resolveAutoModel(ladder, memory, servedRemotely)
    }

    private fun ladder(context: Context, servedRemotely: Boolean): List<LocalRung> =
        LocalModels.ALL.map { spec ->
            LocalRung(
                modelId = spec.id,
                requiredMb = spec.requiredMb.toULong(),
                autoEligible = spec.autoEligible,
                weightsPresent = if (servedRemotely) {
                    // In remote mode the disk is ignored: a rung counts as installed only if its
                    // id is in SIM_SERVED_IDS, so every other catalog entry is treated as not
                    // installed.
                    spec.id in SIM_SERVED_IDS
                } else {
                    LocalModelStore.isInstalled(context, spec)
                },
            )
        }

    private fun deviceMemory(context: Context): DeviceMemory {
        val memInfo = ActivityManager.MemoryInfo()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the service is unavailable, getMemoryInfo is skipped and memInfo keeps its zero
        // fields, so both budgets below come out as 0.
        am?.getMemoryInfo(memInfo)
        // shr 20 divides bytes by 1,048,576, giving whole MiB rounded down. For example, a
        // totalMem of 8,589,934,592 gives 8192, and a sustainable budget of 4096.
        val totalMb = (memInfo.totalMem shr 20)
        val availMb = (memInfo.availMem shr 20)
        // coerceAtLeast(0) keeps both values non-negative before toULong, which would otherwise
        // wrap a negative Long to a huge unsigned value.
        val sustainable = (totalMb * SUSTAINABLE_RAM_SHARE).toLong().coerceAtLeast(0)
        val hot = availMb.coerceAtLeast(0)
        return DeviceMemory(
            classBudgetMb = sustainable.toULong(),
            availableNowMb = hot.toULong(),
        )
    }
}
