package com.zennelor.glasses.core

/**
 * Per-capability simulation fidelity tag.
 */
enum class SimulationFidelity {
    MEASURED,

    TRANSLATED,

    DERIVED,
}
