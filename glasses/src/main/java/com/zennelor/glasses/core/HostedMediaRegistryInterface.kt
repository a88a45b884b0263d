package com.zennelor.glasses.core

/**
 * Operations on a HostedMediaRegistry: which local media keys are already hosted, and where.
 */
interface HostedMediaRegistryInterface {
    fun `forget`(`key`: String): HostedAsset?

    fun `lookup`(`key`: String): HostedAsset?

    fun `record`(`key`: String, `hosted`: HostedAsset)

    fun `snapshotJson`(): String

    companion object
}
