/*
 * Models a display as immutable data classes under one sealed parent, so a `when` over a node can
 * be exhaustive, and FlexBox is the only variant that nests further nodes, through its ordered
 * children list.
 */
package com.zennelor.glasses.core

/**
 * A single node in the display tree.
 *
 * Containers ([FlexBox]) carry children; leaf nodes carry only
 * intrinsic content ([Text], [Image], [Button], [Icon], [Video]).
 */
sealed class DisplayNode {

    data class Text(
        val text: String,
        val style: TextStyle,
        val color: TextColor,
        val align: Alignment
    ) : DisplayNode() {
        /**
         * The empty companion objects here and on each variant give a receiver that companion
         * extension functions can be declared on.
         */
        companion object
    }

    data class Image(
        val url: String,
        val size: ImageSize,
        val cornerRadius: CornerRadius,
        val align: Alignment
    ) : DisplayNode() {
        companion object
    }

    /**
     * The icon may be null, so a button can be text only.
     */
    data class Button(
        val id: String,
        val text: String,
        val style: ButtonStyle,
        val icon: String?,
        val align: Alignment
    ) : DisplayNode() {
        companion object
    }

    data class Icon(
        val name: String,
        val style: IconStyle,
        val align: Alignment
    ) : DisplayNode() {
        companion object
    }

    /**
     * The gap is unsigned, so it cannot be negative.
     */
    data class FlexBox(
        val direction: Direction,
        val mainAlign: Alignment,
        val crossAlign: Alignment,
        val gap: UInt,
        val wrap: Boolean,
        val overflow: Overflow,
        val padding: EdgeInsets,
        val background: Background,
        val onClick: String?,
        val children: List<DisplayNode>
    ) : DisplayNode() {
        companion object
    }

    /**
     * Unlike the other leaves, a video carries no alignment or size.
     */
    data class Video(
        val url: String
    ) : DisplayNode() {
        companion object
    }

    companion object
}
