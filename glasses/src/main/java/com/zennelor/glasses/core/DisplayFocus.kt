package com.zennelor.glasses.core

/*
 * Focus navigation on lenses without touch: Brilliant Frame and Halo step a focus cursor through
 * the interactive widgets of the shown tree and select the focused one.
 */

/**
 * Ids of the interactive widgets of [root] in tree order (depth first, a box before its
 * children): every [DisplayNode.Button] id and every [DisplayNode.FlexBox] `onClick`. Blank ids
 * are skipped and an id seen twice is kept once, at its first place, so stepping never stalls on
 * a repeat. The first entry is the one the renderer reports as `firstInteractiveId`.
 */
fun interactiveIds(root: DisplayNode): List<String> {
    val ids = LinkedHashSet<String>()
    fun walk(node: DisplayNode) {
        when (node) {
            is DisplayNode.Button -> if (node.id.isNotBlank()) ids.add(node.id)
            is DisplayNode.FlexBox -> {
                node.onClick?.takeIf { it.isNotBlank() }?.let { ids.add(it) }
                node.children.forEach(::walk)
            }
            else -> Unit
        }
    }
    walk(root)
    return ids.toList()
}

/**
 * The id the focus moves to from [current] over [ids], one step [forward] or back, wrapping
 * around at either end. With no current focus (or one no longer in [ids]) a forward step lands on
 * the first id and a backward step on the last. Null when there is nowhere to move: [ids] is
 * empty, or holds only [current].
 */
fun stepFocus(ids: List<String>, current: String?, forward: Boolean): String? {
    if (ids.isEmpty()) return null
    val at = if (current == null) -1 else ids.indexOf(current)
    val next = when {
        at < 0 -> if (forward) ids.first() else ids.last()
        forward -> ids[(at + 1) % ids.size]
        else -> ids[(at - 1 + ids.size) % ids.size]
    }
    return next.takeIf { it != current }
}

/** The model id of a Brilliant device: its [GlassesDeviceType] wire id. */
fun BrilliantDevice.brilliantModelId(): String = when (this) {
    BrilliantDevice.HALO -> GlassesDeviceType.BRILLIANT_HALO.wireId
    BrilliantDevice.FRAME -> GlassesDeviceType.BRILLIANT_FRAME.wireId
}
