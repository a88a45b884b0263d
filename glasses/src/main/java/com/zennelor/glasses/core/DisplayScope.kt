/*
 * Collects a tree of display nodes from nested builder lambdas. Each row or column runs its
 * content in a child scope that shares the same ids object. It then copies the child's click
 * handlers upward and appends one FlexBox that holds the child's nodes. Nodes carry only handler
 * id strings; the callbacks stay in the handlers map, which at the root holds every handler in the
 * tree.
 */
package com.zennelor.glasses.core

@DisplayDsl
open class DisplayScope internal constructor(private val ids: DisplayIds) {
    /**
     * Nodes are kept in call order; a box's children come from its inner scope, not from this
     * list.
     */
    internal val nodes = mutableListOf<DisplayNode>()
    /**
     * Click callbacks are keyed by id and include those merged up from nested boxes; a repeated id
     * replaces the earlier callback.
     */
    internal val handlers = mutableMapOf<String, () -> Unit>()

    fun column(
        mainAlign: Alignment = Alignment.START,
        crossAlign: Alignment = Alignment.STRETCH,
        gap: Int = 0,
        wrap: Boolean = false,
        overflow: Overflow = Overflow.AUTO,
        padding: Int = 0,
        background: Background = Background.NONE,
        onClick: (() -> Unit)? = null,
        id: String? = null,
        content: DisplayScope.() -> Unit,
    ) = flexBox(Direction.COLUMN, mainAlign, crossAlign, gap, wrap, overflow, padding, background, onClick, id, content)

    fun row(
        mainAlign: Alignment = Alignment.START,
        crossAlign: Alignment = Alignment.CENTER,
        gap: Int = 0,
        wrap: Boolean = false,
        overflow: Overflow = Overflow.AUTO,
        padding: Int = 0,
        background: Background = Background.NONE,
        onClick: (() -> Unit)? = null,
        id: String? = null,
        content: DisplayScope.() -> Unit,
    ) = flexBox(Direction.ROW, mainAlign, crossAlign, gap, wrap, overflow, padding, background, onClick, id, content)

    private fun flexBox(
        direction: Direction,
        mainAlign: Alignment,
        crossAlign: Alignment,
        gap: Int,
        wrap: Boolean,
        overflow: Overflow,
        padding: Int,
        background: Background,
        onClick: (() -> Unit)?,
        id: String?,
        content: DisplayScope.() -> Unit,
    ) {
        val inner = DisplayScope(ids).apply(content)
        // The child handlers are copied before the box's own handler is stored, so the box's
        // handler wins if a child used the same id.
        handlers.putAll(inner.handlers)
        // Without onClick the node gets a null id, and any id passed in is left unused.
        val onClickId = onClick?.let {
            val hid = id ?: ids.next("box")
            handlers[hid] = it
            hid
        }
        // One padding value fills all four edges; a negative gap or padding becomes 0, so padding
        // = -4 gives EdgeInsets(0u, 0u, 0u, 0u).
        nodes += DisplayNode.FlexBox(
            direction = direction,
            mainAlign = mainAlign,
            crossAlign = crossAlign,
            gap = gap.clampToUInt(),
            wrap = wrap,
            overflow = overflow,
            padding = EdgeInsets(padding.clampToUInt(), padding.clampToUInt(), padding.clampToUInt(), padding.clampToUInt()),
            background = background,
            onClick = onClickId,
            children = inner.nodes,
        )
    }

    fun text(
        text: String,
        style: TextStyle = TextStyle.BODY,
        color: TextColor = TextColor.PRIMARY,
        align: Alignment = Alignment.START,
    ) {
        nodes += DisplayNode.Text(text, style, color, align)
    }

    fun image(
        url: String,
        size: ImageSize = ImageSize.FILL,
        cornerRadius: CornerRadius = CornerRadius.NONE,
        align: Alignment = Alignment.START,
    ) {
        nodes += DisplayNode.Image(url, size, cornerRadius, align)
    }

    fun button(
        text: String,
        style: ButtonStyle = ButtonStyle.PRIMARY,
        icon: String? = null,
        align: Alignment = Alignment.START,
        id: String? = null,
        onClick: () -> Unit,
    ) {
        // Every button registers a handler, so it always gets an id; reusing an explicit id
        // overwrites the earlier handler.
        val buttonId = id ?: ids.next("btn")
        handlers[buttonId] = onClick
        nodes += DisplayNode.Button(buttonId, text, style, icon, align)
    }

    fun icon(
        name: String,
        style: IconStyle = IconStyle.FILLED,
        align: Alignment = Alignment.START,
    ) {
        nodes += DisplayNode.Icon(name, style, align)
    }

    /**
     * For example, -3 becomes 0u and 8 becomes 8u.
     */
    private fun Int.clampToUInt(): UInt = this.coerceAtLeast(0).toUInt()
}
