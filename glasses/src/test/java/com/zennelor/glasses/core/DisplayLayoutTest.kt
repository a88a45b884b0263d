/*
 * Drives the display pipeline: DSL scopes build nodes, normalizeDisplayRoot turns them into one
 * root, and paging, clipping and JSON serialisation then act on that root for a given panel.
 * panelForDevice picks the panel, and resolveOverflow decides whether AUTO pages or clips on it.
 * Every fit check compares estimateHeightPx, taken at the panel's full width, with the panel's
 * height.
 */
package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How `g.display` turns a DSL block into what it sends: root, pages, clipping, JSON. */
class DisplayLayoutTest {

    /**
     * The non-null assertion makes every test fail at construction if this device id has no panel.
     */
    private val panel = panelForDevice("rayban_display")!!

    /**
     * Each call uses a fresh DisplayIds, so generated ids restart per tree; the JSON test relies
     * on the first clickable box being box-0.
     */
    private fun rootOf(content: DisplayRootScope.() -> Unit): NormalizedRoot {
        val scope = DisplayRootScope(DisplayIds())
        scope.content()
        return normalizeDisplayRoot(scope.nodes)
    }

    private fun height(node: DisplayNode) = estimateHeightPx(node, panel.widthPx.toInt(), panel)

    /**
     * Forty padded rows with gaps, tall enough that the paging test can assert the column exceeds
     * the panel.
     */
    private fun tallColumn(overflow: Overflow, lines: Int = 40) = rootOf {
        column(overflow = overflow, gap = 8, padding = 12) {
            repeat(lines) { text("Line number $it of a long list of items") }
        }
    }.root

    @Test
    fun normalizeAndPanels() {
        val card = rootOf { text("Hi"); button("OK") {} }
        // Plain top-level nodes are wrapped in one column root, reported as a card, with no video
        // warning.
        assertEquals("card", card.shownKind)
        assertEquals(Direction.COLUMN, (card.root as DisplayNode.FlexBox).direction)
        assertEquals(2, (card.root as DisplayNode.FlexBox).children.size)
        assertNull(card.droppedVideoWarn)

        val video = rootOf { video("https://cdn.example/v.mp4") }
        assertEquals("video", video.shownKind)
        // A lone video becomes the root itself rather than a child of a column.
        assertEquals(DisplayNode.Video("https://cdn.example/v.mp4"), video.root)

        // A video beside other nodes is dropped with its url reported.
        val mixed = rootOf { text("Title"); video("https://cdn.example/v.mp4") }
        assertEquals("https://cdn.example/v.mp4", mixed.droppedVideoWarn?.url)
        assertEquals(listOf<DisplayNode>(DisplayNode.Text("Title", TextStyle.BODY, TextColor.PRIMARY, Alignment.START)),
            (mixed.root as DisplayNode.FlexBox).children)

        // Device ids without a display get no panel, and so does null; the String receiver form
        // works as well.
        assertNull(panelForDevice("rayban_meta"))
        assertNull(panelForDevice(null))
        assertNotNull("brilliant_frame".panelForDevice())
        // AUTO resolves per panel: it pages on this panel and clips on the other, while an
        // explicit CLIP stays CLIP.
        assertEquals(EffectiveOverflow.PAGINATE, resolveOverflow(Overflow.AUTO, panel))
        assertEquals(EffectiveOverflow.CLIP, resolveOverflow(Overflow.AUTO, "brilliant_frame".panelForDevice()!!))
        assertEquals(EffectiveOverflow.CLIP, resolveOverflow(Overflow.CLIP, panel))
    }

    @Test
    fun paging() {
        val small = rootOf { text("Hi") }.root
        // A tree that fits comes back as a single page equal to the input.
        assertEquals(listOf(small), paginateDisplayTree(small, panel))

        val root = tallColumn(Overflow.PAGINATE) as DisplayNode.FlexBox
        assertTrue(height(root) > panel.heightPx.toInt())
        val pages = paginateDisplayTree(root, panel)
        assertTrue(pages.size > 1)
        val content = mutableListOf<DisplayNode>()
        pages.forEachIndexed { i, page ->
            page as DisplayNode.FlexBox
            // Every page fits the panel and ends with the nav button.
            assertTrue("page $i is ${height(page)} px", height(page) <= panel.heightPx.toInt())
            val nav = page.children.last() as DisplayNode.Button
            assertEquals(pageNavId(), nav.id)
            // Dropping the nav button leaves only content, so the concatenation of all pages can
            // be compared with the source children.
            content += page.children.dropLast(1)
        }
        // Nothing lost, nothing repeated, order kept.
        assertEquals(root.children, content)
        // On the last page the nav button's label names the first page as its target, e.g. "First
        // 1/3" when there are three pages.
        assertEquals("First 1/${pages.size}", (pages.last() as DisplayNode.FlexBox).children.last().let { (it as DisplayNode.Button).text })
    }

    @Test
    fun clipping() {
        val root = tallColumn(Overflow.CLIP) as DisplayNode.FlexBox
        // The last kept child is left out of the prefix comparison below, so only the children
        // before it must match the source exactly.
        val clipped = clipDisplayTree(root, panel) as DisplayNode.FlexBox
        assertTrue(height(clipped) <= panel.heightPx.toInt())
        assertTrue(clipped.children.isNotEmpty())
        // The kept children are the first ones, in order.
        assertEquals(root.children.take(clipped.children.size - 1), clipped.children.dropLast(1))

        // A text too long for the panel is cut to the lines that fit, ending in an ellipsis.
        val long = rootOf { text("word ".repeat(2000)) }.root
        // The single text child is shortened rather than dropped, so the root still holds exactly
        // one child.
        val cut = (clipDisplayTree(long, panel) as DisplayNode.FlexBox).children.single() as DisplayNode.Text
        assertTrue(cut.text.endsWith("…"))
        assertTrue(height(cut) <= panel.heightPx.toInt())

        // Short lines take a line each, so a text of many rows is cut by rows, not by characters.
        val rows = rootOf { text((1..200).joinToString("\n") { "row $it" }) }.root
        val cutRows = (clipDisplayTree(rows, panel) as DisplayNode.FlexBox).children.single() as DisplayNode.Text
        assertTrue(cutRows.text.endsWith("…"))
        assertTrue(height(cutRows) <= panel.heightPx.toInt())

        // A tree that fits is untouched.
        val small = rootOf { text("Hi") }.root
        // Input that fits is returned equal to itself.
        assertEquals(small, clipDisplayTree(small, panel))
    }

    @Test
    fun treeJsonAndMediaKeys() {
        // The row's onClick is given the generated id box-0, the first id of the fresh DisplayIds.
        val root = rootOf { row(onClick = {}) { text("A", style = TextStyle.HEADING); icon("star") } }.root
        // The JSON uses snake_case type names and lowercase enum values, e.g. flex_box, row and
        // heading.
        val json = Json.parseToJsonElement(displayTreeToJson(root)).jsonObject
        assertEquals("flex_box", json["type"]!!.jsonPrimitive.content)
        assertEquals("row", json["direction"]!!.jsonPrimitive.content)
        assertEquals("box-0", json["on_click"]!!.jsonPrimitive.content)
        val first = json["children"]!!.jsonArray[0].jsonObject
        assertEquals("text", first["type"]!!.jsonPrimitive.content)
        assertEquals("heading", first["style"]!!.jsonPrimitive.content)

        // File urls become keys as they are, after surrounding whitespace is trimmed.
        assertEquals("file:///tmp/a.mp4", hostedMediaKey(" file:///tmp/a.mp4 "))
        val dataKey = hostedMediaKey("data:image/jpeg;base64,AAAA")
        // Data urls are hashed instead: the key is a fixed prefix plus 64 characters, the length
        // of a hex SHA-256 digest, and the same input gives the same key.
        assertTrue(dataKey.startsWith("data-sha256:") && dataKey.length == "data-sha256:".length + 64)
        assertEquals(dataKey, hostedMediaKey("data:image/jpeg;base64,AAAA"))
    }
}
