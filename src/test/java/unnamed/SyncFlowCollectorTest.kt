package unnamed

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncFlowCollectorTest {
    private val p1 = PressInteraction.Press(Offset.Zero)
    private val p2 = PressInteraction.Press(Offset.Zero)
    private val focus = FocusInteraction.Focus()
    private val hover = HoverInteraction.Enter()

    @Test
    fun countsKeepAFlagActiveWhileAnyStartIsOpen() = runBlocking {
        val presses = hy3()
        val focuses = hy3()
        val hovers = hy3()
        val node = kq0()
        val collector = SyncFlowCollector(presses, focuses, hovers, node, 1)
        collector.emit(p1)
        collector.emit(p2)
        collector.emit(PressInteraction.Release(p1))
        assertEquals(1, presses.e)
        assertTrue(node.J)
        collector.emit(PressInteraction.Cancel(p2))
        assertFalse(node.J)
        collector.emit(focus)
        assertTrue(node.K)
        collector.emit(FocusInteraction.Unfocus(focus))
        assertFalse(node.K)
        collector.emit(hover)
        assertTrue(node.L)
        collector.emit(HoverInteraction.Exit(hover))
        collector.emit(HoverInteraction.Exit(hover))
        assertEquals(-1, hovers.e)
        collector.emit(hover)
        assertFalse(node.L)
        assertEquals(listOf(0, 0), listOf(presses.e, focuses.e))
    }

    @Test
    fun trackersSetTheFlagsUntilTheirLastStartEnds() = runBlocking {
        val pressed = k3()
        val focused = k3()
        val hovered = k3()
        val flags = f33()
        val collector = SyncFlowCollector(pressed, flags, focused, hovered, 2)
        collector.emit(p1)
        collector.emit(p2)
        collector.emit(PressInteraction.Release(p1))
        assertTrue(flags.pressed)
        collector.emit(PressInteraction.Cancel(p2))
        assertFalse(flags.pressed)
        collector.emit(focus)
        collector.emit(hover)
        assertTrue(flags.focused && flags.hovered)
        collector.emit(DragInteraction.Start())
        collector.emit(FocusInteraction.Unfocus(focus))
        collector.emit(HoverInteraction.Exit(hover))
        assertFalse(flags.focused || flags.hovered)
    }

    @Test
    fun aSessionIsOpenedOnlyWhileTheValueIsTrueAndTheTargetHasFocus() = runBlocking {
        var focusedTarget = true
        val target = bg2 { focusedTarget }
        val collector = SyncFlowCollector(target, vz4 { value, _, mapping -> "$value/$mapping" }, ez4("text", "map"), t02(), 0)
        collector.emit(true)
        assertEquals("text/map", target.a)
        focusedTarget = false
        collector.emit(true)
        assertNull(target.a)
        focusedTarget = true
        collector.emit(true)
        collector.emit(false)
        assertNull(target.a)
    }
}
