/*
 * Checks two focus helpers for display trees: interactiveIds, which collects the ids a user can
 * focus, and stepFocus, which moves focus through such a list. The first test builds nested trees
 * with the private node helpers, and the second feeds plain id lists.
 */
package com.zennelor.glasses.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DisplayFocusTest {

    private fun button(id: String) =
        DisplayNode.Button(id, id, ButtonStyle.PRIMARY, null, Alignment.START)

    private fun text(t: String) =
        DisplayNode.Text(t, TextStyle.BODY, TextColor.PRIMARY, Alignment.START)

    /**
     * Every box gets the same layout values and only onClick and children vary, so a box adds an
     * id only through a non-null onClick.
     */
    private fun box(onClick: String?, vararg children: DisplayNode) = DisplayNode.FlexBox(
        Direction.COLUMN, Alignment.START, Alignment.START, 0u, false, Overflow.AUTO,
        EdgeInsets(0u, 0u, 0u, 0u), Background.NONE, onClick, children.toList(),
    )

    @Test
    fun interactiveIdsAreTreeOrderedDistinctAndSkipBlanks() {
        val root = box(
            "card",
            text("title"),
            button("ok"),
            box(null, button("a"), box("b", button("c"))),
            button(""),
            button("ok"),
        )
        // The expected order is depth-first with a box's own onClick before its children: the
        // blank button is skipped and the second "ok" is dropped as a duplicate of the first.
        assertEquals(listOf("card", "ok", "a", "b", "c"), interactiveIds(root))
        assertEquals(emptyList<String>(), interactiveIds(text("only text")))
        assertEquals(listOf("solo"), interactiveIds(button("solo")))
    }

    @Test
    fun stepFocusWrapsStartsAtTheEndsAndReportsNoMove() {
        val ids = listOf("a", "b", "c")
        assertEquals("b", stepFocus(ids, "a", forward = true))
        assertEquals("a", stepFocus(ids, "c", forward = true))
        assertEquals("c", stepFocus(ids, "a", forward = false))
        assertEquals("b", stepFocus(ids, "c", forward = false))
        assertEquals("a", stepFocus(ids, null, forward = true))
        assertEquals("c", stepFocus(ids, null, forward = false))
        assertEquals("a", stepFocus(ids, "gone", forward = true))
        assertNull(stepFocus(emptyList(), null, forward = true))
        // A one-id list whose only id already has focus has nowhere to move, so null means no
        // move; with no current focus the same list still yields its id.
        assertNull(stepFocus(listOf("a"), "a", forward = true))
        assertEquals("a", stepFocus(listOf("a"), null, forward = false))
    }
}
