package com.zennelor.glasses.core

/**
 * Which input was used to select the transport.
 */
enum class TransportSelectionSource {
    /**
     * Declaration order fixes each entry's ordinal and compareTo result, so reordering changes
     * both.
     */
    BUILD_CONFIG, ENV_VAR, BONDED_DEVICES, FALLBACK_DEFAULT, EXPLICIT_CONFIG, PAIRING, VENDOR_REGISTRY;

    companion object
}
