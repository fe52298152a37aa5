/*
 * Feeds interaction sequences through SyncFlowCollector.emit and reads the pressed, focused and
 * hovered flags after each one. It runs once with counting holders and an IndicationNode, and once
 * with trackers writing to an InteractionFlags.
 */
package unnamed

import androidx.compose.foundation.interaction.*
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class SyncFlowCollectorTest {
    private val p1 = PressInteraction.Press(Offset.Zero)
    private val p2 = PressInteraction.Press(Offset.Zero)
    private val focus = FocusInteraction.Focus()
    private val hover = HoverInteraction.Enter()

    @Test
    fun countsKeepAFlagOnWhileAnyStartIsOpen() = runBlocking {
        val counts = List(3) { InteractionCount() }
        val node = IndicationNode()
        val collector = SyncFlowCollector(counts[0], counts[1], counts[2], node, 1)
        // The second Exit of the same hover and the Enter that follows both leave hovered false,
        // and every count ends at 0.
        val flags = listOf(p1, p2, PressInteraction.Release(p1), PressInteraction.Cancel(p2), focus,
            FocusInteraction.Unfocus(focus), hover, HoverInteraction.Exit(hover), HoverInteraction.Exit(hover), hover).map {
            // Each emit is checked right after it returns, so the flags must already be updated by
            // then.
            collector.emit(it)
            listOf(node.pressed, node.focused, node.hovered)
        }
        val f = false
        assertEquals(listOf(listOf(true, f, f), listOf(true, f, f), listOf(true, f, f), listOf(f, f, f), listOf(f, true, f),
            listOf(f, f, f), listOf(f, f, true), listOf(f, f, f), listOf(f, f, f), listOf(f, f, f)), flags)
        assertEquals(listOf(0, 0, 0), counts.map { it.count })
    }

    @Test
    fun trackersKeepFlagsUntilTheLastStartEnds() = runBlocking {
        val flags = InteractionFlags()
        val collector = SyncFlowCollector(InteractionTracker(), flags, InteractionTracker(), InteractionTracker(), 2)
        // Releasing p1 keeps pressed on while p2 is open. The drag start changes no flag, and
        // focus and hover end independently.
        val seen = listOf(p1, p2, PressInteraction.Release(p1), PressInteraction.Cancel(p2), focus, hover,
            DragInteraction.Start(), FocusInteraction.Unfocus(focus), HoverInteraction.Exit(hover)).map {
            collector.emit(it)
            "${flags.pressed} ${flags.focused} ${flags.hovered}"
        }
        assertEquals(listOf("true false false", "true false false", "true false false", "false false false",
            "false true false", "false true true", "false true true", "false false true", "false false false"), seen)
    }
}
