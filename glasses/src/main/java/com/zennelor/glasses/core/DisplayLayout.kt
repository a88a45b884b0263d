package com.zennelor.glasses.core

import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * Display layout: the root built by the DSL, device panels, how a tree taller than its panel is
 * split into pages or clipped, the cards the client shows itself, and the tree's JSON form.
 *
 * Heights are estimated, not rendered: text is laid out in lines of average-width characters,
 * buttons, icons and images have fixed heights, and a box adds its padding and gaps. Sizes are
 * in panel pixels at [PanelGeometry.unitScale] 1 and scale with it.
 */

private const val HEADING_PX = 28
private const val BODY_PX = 22
private const val CAPTION_PX = 16
private const val ICON_PX = 32
private const val BUTTON_PADDING_PX = 10

/** Id of the button that flips pages; tapped, it is handled by the display client itself. */
fun pageNavId(): String = "zennelor.page_nav"

/**
 * The panel of a display device by model id ([GlassesDeviceType] wire ids); null for a device
 * without a display or an unknown id.
 */
fun panelForDevice(modelId: String?): PanelGeometry? =
    when (GlassesDeviceType.fromWireId(modelId)) {
        GlassesDeviceType.RAYBAN_DISPLAY ->
            PanelGeometry(600u, 600u, 1u, PanelShape.RECT, PanelInput.NEURAL_BAND, 20u, SimulationFidelity.MEASURED)
        GlassesDeviceType.BRILLIANT_FRAME ->
            PanelGeometry(640u, 400u, 1u, PanelShape.RECT, PanelInput.HEAD_TAP, 16u, SimulationFidelity.TRANSLATED)
        GlassesDeviceType.BRILLIANT_HALO ->
            PanelGeometry(256u, 256u, 1u, PanelShape.CIRCLE, PanelInput.SINGLE_BUTTON, 14u, SimulationFidelity.TRANSLATED)
        GlassesDeviceType.ANDROID_XR_DISPLAY_GLASSES ->
            PanelGeometry(640u, 480u, 1u, PanelShape.RECT, PanelInput.TEMPLE_TOUCHPAD, 18u, SimulationFidelity.DERIVED)
        else -> null
    }

/** Extension form of [panelForDevice] on a model id. */
@JvmName("panelForModelId")
fun String.panelForDevice(): PanelGeometry? = panelForDevice(this)

/**
 * The policy for a tree taller than [panel]. PAGINATE and CLIP are kept; AUTO paginates where the
 * wearer moves between items (neural band, touchpad, button) and clips on a head-tap panel,
 * where a tap only selects what head motion focused.
 */
fun resolveOverflow(policy: Overflow, panel: PanelGeometry): EffectiveOverflow =
    when (policy) {
        Overflow.PAGINATE -> EffectiveOverflow.PAGINATE
        Overflow.CLIP -> EffectiveOverflow.CLIP
        Overflow.AUTO ->
            if (panel.input == PanelInput.HEAD_TAP) EffectiveOverflow.CLIP else EffectiveOverflow.PAGINATE
    }

/**
 * The single root of what a `show { }` block emitted. A lone box, video or image is the root as
 * it is; anything else is wrapped in a column (the DSL's `column()` defaults). A video must be
 * alone on the display: one beside other nodes or inside a box is removed and reported in
 * [NormalizedRoot.droppedVideoWarn]. [NormalizedRoot.shownKind] is `video`, `image` or `card`.
 */
fun normalizeDisplayRoot(nodes: List<DisplayNode>): NormalizedRoot {
    nodes.singleOrNull()?.let { only ->
        when (only) {
            is DisplayNode.Video -> return NormalizedRoot(only, "video", null)
            is DisplayNode.Image -> return NormalizedRoot(only, "image", null)
            else -> Unit
        }
    }
    val dropped = mutableListOf<DisplayNode.Video>()
    val kept = withoutVideos(nodes, dropped)
    val warn = dropped.firstOrNull()?.let {
        DroppedVideoWarn(
            it.url,
            "a video plays full screen and must be the only node on the display; it was dropped " +
                "because the display block has other nodes",
        )
    }
    val root = kept.singleOrNull() as? DisplayNode.FlexBox ?: column(kept)
    return NormalizedRoot(root, "card", warn)
}

private fun withoutVideos(nodes: List<DisplayNode>, dropped: MutableList<DisplayNode.Video>): List<DisplayNode> =
    nodes.mapNotNull { node ->
        when (node) {
            is DisplayNode.Video -> { dropped += node; null }
            is DisplayNode.FlexBox -> node.copy(children = withoutVideos(node.children, dropped))
            else -> node
        }
    }

private fun column(children: List<DisplayNode>, background: Background = Background.NONE, align: Alignment = Alignment.START) =
    DisplayNode.FlexBox(
        direction = Direction.COLUMN,
        mainAlign = align,
        crossAlign = Alignment.STRETCH,
        gap = 0u,
        wrap = false,
        overflow = Overflow.AUTO,
        padding = EdgeInsets(0u, 0u, 0u, 0u),
        background = background,
        onClick = null,
        children = children,
    )

/** The card shown while a recorded clip is being hosted for the lens. */
fun preparingVideoCard(): DisplayNode =
    column(
        listOf(
            DisplayNode.Text("Preparing video…", TextStyle.HEADING, TextColor.PRIMARY, Alignment.CENTER),
            DisplayNode.Text("Getting the clip ready for your glasses", TextStyle.CAPTION, TextColor.SECONDARY, Alignment.CENTER),
        ),
        background = Background.CARD,
        align = Alignment.CENTER,
    )

/** Reported when a recorded clip is shown with other nodes beside it, which are dropped. */
fun localMediaSiblingsDroppedWarn(): DroppedVideoWarn =
    DroppedVideoWarn(
        null,
        "a recorded clip plays full screen; the other nodes of the display block were dropped",
    )

/**
 * Registry key of a local media uri: the uri itself, except a `data:` uri (the media inline),
 * which is keyed by the SHA-256 of its text.
 */
fun hostedMediaKey(uri: String): String {
    val trimmed = uri.trim()
    if (!trimmed.startsWith("data:")) return trimmed
    val digest = MessageDigest.getInstance("SHA-256").digest(trimmed.toByteArray(Charsets.UTF_8))
    return "data-sha256:" + digest.joinToString("") { "%02x".format(it) }
}

/**
 * [root] as pages that each fit [panel]. A tree that fits, or that is not a column box, is one
 * page (a row that does not fit is clipped). Otherwise the column's children are packed in
 * order onto pages, each ending with a nav button ([pageNavId]) that flips to the next page and
 * from the last back to the first; a child taller than a page gets a page of its own, clipped.
 */
fun paginateDisplayTree(root: DisplayNode, panel: PanelGeometry): List<DisplayNode> {
    val height = panel.heightPx.toInt()
    if (estimateHeightPx(root, panel.widthPx.toInt(), panel) <= height) return listOf(root)
    val box = root as? DisplayNode.FlexBox ?: return listOf(root)
    if (box.direction == Direction.ROW || box.direction == Direction.ROW_REVERSE) {
        return listOf(clipDisplayTree(root, panel))
    }
    val innerWidth = innerWidth(box, panel.widthPx.toInt())
    val gap = box.gap.toInt()
    val navHeight = buttonHeight(panel)
    val available = height - box.padding.top.toInt() - box.padding.bottom.toInt() - navHeight - gap
    val pages = mutableListOf<MutableList<DisplayNode>>()
    var used = 0
    for (child in box.children) {
        val h = estimateHeightPx(child, innerWidth, panel)
        val current = pages.lastOrNull()
        if (current != null && current.isNotEmpty() && used + gap + h <= available) {
            current += child
            used += gap + h
        } else {
            val fitted = if (h > available) clipNode(child, available, innerWidth, panel) ?: child else child
            pages += mutableListOf(fitted)
            used = minOf(h, available)
        }
    }
    if (pages.size <= 1) return listOf(clipDisplayTree(root, panel))
    return pages.mapIndexed { i, children -> box.copy(children = children + navButton(i, pages.size)) }
}

private fun navButton(index: Int, count: Int): DisplayNode.Button {
    val text = if (index + 1 < count) "Next ${index + 2}/$count" else "First 1/$count"
    return DisplayNode.Button(pageNavId(), text, ButtonStyle.SECONDARY, null, Alignment.CENTER)
}

/**
 * [root] cut to the height of [panel]: a box keeps its children in order while they fit, the
 * first that does not is cut in turn (text to the lines that fit, ending in `…`) and the rest
 * are dropped. A root with nothing that fits becomes an empty box, or stays as it is when it is
 * not a box.
 */
fun clipDisplayTree(root: DisplayNode, panel: PanelGeometry): DisplayNode =
    clipNode(root, panel.heightPx.toInt(), panel.widthPx.toInt(), panel)
        ?: (root as? DisplayNode.FlexBox)?.copy(children = emptyList())
        ?: root

private fun clipNode(node: DisplayNode, maxHeight: Int, width: Int, panel: PanelGeometry): DisplayNode? {
    if (maxHeight <= 0) return null
    if (estimateHeightPx(node, width, panel) <= maxHeight) return node
    return when (node) {
        is DisplayNode.Text -> {
            val size = textPx(node.style, panel)
            val lines = maxHeight / lineHeight(size)
            if (lines == 0) return null
            val perLine = charsPerLine(width, size)
            var left = lines
            var keep = 0
            for (part in node.text.split('\n')) {
                val need = maxOf(1, (part.length + perLine - 1) / perLine)
                if (need >= left) { keep += minOf(part.length, left * perLine - 1); break }
                keep += part.length + 1
                left -= need
            }
            node.copy(text = node.text.take(keep).trimEnd() + "…")
        }
        is DisplayNode.FlexBox -> {
            val available = maxHeight - node.padding.top.toInt() - node.padding.bottom.toInt()
            if (available <= 0) return null
            val inner = innerWidth(node, width)
            val gap = node.gap.toInt()
            if (node.direction == Direction.ROW || node.direction == Direction.ROW_REVERSE) {
                val childWidth = rowChildWidth(inner, gap, node.children.size)
                return node.copy(children = node.children.mapNotNull { clipNode(it, available, childWidth, panel) })
            }
            val kept = mutableListOf<DisplayNode>()
            var used = 0
            for (child in node.children) {
                val before = if (kept.isEmpty()) 0 else gap
                val h = estimateHeightPx(child, inner, panel)
                if (used + before + h <= available) {
                    kept += child
                    used += before + h
                } else {
                    clipNode(child, available - used - before, inner, panel)?.let { kept += it }
                    break
                }
            }
            node.copy(children = kept)
        }
        else -> null
    }
}

/** Estimated height in pixels of [node] laid out [width] pixels wide on [panel]. */
internal fun estimateHeightPx(node: DisplayNode, width: Int, panel: PanelGeometry): Int {
    val scale = panel.unitScale.toInt().coerceAtLeast(1)
    return when (node) {
        is DisplayNode.Text -> {
            val size = textPx(node.style, panel)
            val perLine = charsPerLine(width, size)
            val lines = node.text.split('\n').sumOf { maxOf(1, (it.length + perLine - 1) / perLine) }
            lines * lineHeight(size)
        }
        is DisplayNode.Button -> buttonHeight(panel)
        is DisplayNode.Icon -> ICON_PX * scale
        is DisplayNode.Image -> when (node.size) {
            ImageSize.ICON -> ICON_PX * scale
            ImageSize.FILL -> minOf(width * 9 / 16, panel.heightPx.toInt())
        }
        is DisplayNode.Video -> panel.heightPx.toInt()
        is DisplayNode.FlexBox -> {
            val inner = innerWidth(node, width)
            val gap = node.gap.toInt()
            val n = node.children.size
            val content = when (node.direction) {
                Direction.ROW, Direction.ROW_REVERSE -> {
                    val childWidth = rowChildWidth(inner, gap, n)
                    node.children.maxOfOrNull { estimateHeightPx(it, childWidth, panel) } ?: 0
                }
                Direction.COLUMN, Direction.COLUMN_REVERSE ->
                    node.children.sumOf { estimateHeightPx(it, inner, panel) } + gap * (n - 1).coerceAtLeast(0)
            }
            node.padding.top.toInt() + content + node.padding.bottom.toInt()
        }
    }
}

private fun textPx(style: TextStyle, panel: PanelGeometry): Int {
    val base = when (style) {
        TextStyle.HEADING -> HEADING_PX
        TextStyle.BODY -> BODY_PX
        TextStyle.CAPTION -> CAPTION_PX
    }
    return maxOf(base * panel.unitScale.toInt().coerceAtLeast(1), panel.minTextPx.toInt())
}

private fun lineHeight(textPx: Int): Int = textPx + textPx / 4

/** Average glyph width is taken as 55 % of the text size. */
private fun charsPerLine(width: Int, textPx: Int): Int = maxOf(1, width * 20 / (textPx * 11))

private fun buttonHeight(panel: PanelGeometry): Int =
    lineHeight(textPx(TextStyle.BODY, panel)) + 2 * BUTTON_PADDING_PX * panel.unitScale.toInt().coerceAtLeast(1)

private fun innerWidth(box: DisplayNode.FlexBox, width: Int): Int =
    (width - box.padding.left.toInt() - box.padding.right.toInt()).coerceAtLeast(1)

private fun rowChildWidth(inner: Int, gap: Int, count: Int): Int =
    if (count == 0) inner else ((inner - gap * (count - 1)) / count).coerceAtLeast(1)

/**
 * The tree as JSON for the simulator: each node an object with a `type` (`flex_box`, `text`,
 * `image`, `button`, `icon`, `video`), its fields in snake_case and enum values in lower case.
 */
fun displayTreeToJson(root: DisplayNode): String = nodeJson(root).toString()

private fun nodeJson(node: DisplayNode): JsonObject = buildJsonObject {
    when (node) {
        is DisplayNode.FlexBox -> {
            put("type", "flex_box")
            put("direction", node.direction.name.lowercase())
            put("main_align", node.mainAlign.name.lowercase())
            put("cross_align", node.crossAlign.name.lowercase())
            put("gap", node.gap.toLong())
            put("wrap", node.wrap)
            put("overflow", node.overflow.name.lowercase())
            put("padding", buildJsonObject {
                put("top", node.padding.top.toLong())
                put("right", node.padding.right.toLong())
                put("bottom", node.padding.bottom.toLong())
                put("left", node.padding.left.toLong())
            })
            put("background", node.background.name.lowercase())
            put("on_click", node.onClick.orNull())
            put("children", buildJsonArray { node.children.forEach { add(nodeJson(it)) } })
        }
        is DisplayNode.Text -> {
            put("type", "text")
            put("text", node.text)
            put("style", node.style.name.lowercase())
            put("color", node.color.name.lowercase())
            put("align", node.align.name.lowercase())
        }
        is DisplayNode.Image -> {
            put("type", "image")
            put("url", node.url)
            put("size", node.size.name.lowercase())
            put("corner_radius", node.cornerRadius.name.lowercase())
            put("align", node.align.name.lowercase())
        }
        is DisplayNode.Button -> {
            put("type", "button")
            put("id", node.id)
            put("text", node.text)
            put("style", node.style.name.lowercase())
            put("icon", node.icon.orNull())
            put("align", node.align.name.lowercase())
        }
        is DisplayNode.Icon -> {
            put("type", "icon")
            put("name", node.name)
            put("style", node.style.name.lowercase())
            put("align", node.align.name.lowercase())
        }
        is DisplayNode.Video -> {
            put("type", "video")
            put("url", node.url)
        }
    }
}

private fun String?.orNull(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull
