package com.zennelor.glasses.core

/** Pixel size, shape, input mode and fidelity of a device panel. */
data class PanelGeometry(
    var widthPx: UInt,
    var heightPx: UInt,
    var unitScale: UInt,
    var shape: PanelShape,
    var input: PanelInput,
    var minTextPx: UInt,
    var fidelity: SimulationFidelity,
) {
    /**
     * An empty companion lets extensions be called as PanelGeometry.name().
     */
    companion object
}
