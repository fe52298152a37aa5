/*
 * Drives SuspendTask against scripted pointer frames for three handlers: a click counter, a
 * drag-offset holder and a handwriting node. Frames replays its queue in order and records the
 * pass of each await.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class SuspendTaskTest {
    // Hands out the frames in order, then throws.
    open class Frames(vararg frames: PointerFrame, override val bounds: PointerBounds = PointerBounds(0)) : AwaitPointerScope {
        private val queue = ArrayDeque(frames.toList())
        val passes = mutableListOf<PointerEventPass>()
        override suspend fun awaitEvent(pass: PointerEventPass) = queue.removeFirst().also { passes += pass }
        override val viewConfiguration = TouchConfiguration(300, 500, 8f)
    }

    private fun at(t: Long, x: Float, down: Boolean = true, type: Int = 1, id: Long = 1, y: Float = 0f, buttons: Int = 0) =
        PointerFrame(listOf(PointerChange(id, t, Offset(x, y), down, type)), buttons = buttons)

    @Test
    fun aCloseSecondPressCountsTwoAFarOrLateOneResets() = runBlocking {
        val counter = ClickCounter(TouchConfiguration(300, 500, 8f))
        val seen = mutableListOf<String>()
        val task = SuspendTask(counter, { _, n -> seen += "precise $n" }, object : TouchSelectionObserver {
            override fun onFirstPress(position: Offset) { seen += "first ${position.x}" }
            override fun onRepeatedPress(position: Offset, clicks: Int) { seen += "repeat $clicks" }
        })
        // The press 100 later and 4 away counts as a repeat. The ones 46 away and 700 later
        // restart the count. The type-2 press with a button reports 2 to the precise callback.
        for (press in listOf(at(0, 10f), at(100, 14f), at(200, 60f), at(900, 60f),
            at(950, 60f, type = 2, buttons = 1), at(1000, 60f, type = 2))) task(Frames(press))
        assertEquals(listOf("first 10.0", "repeat 2", "first 60.0", "first 60.0", "precise 2"), seen)
        // The last type-2 frame has no button, so the count reaches 3 but no callback runs.
        assertEquals(3, counter.clicks)
    }

    @Test
    fun theOffsetIsZeroUntilEveryPointerIsUp() = runBlocking {
        val holder = DragOffsetHolder()
        holder.offset.value = Offset(5f, 5f)
        val seen = mutableListOf<Offset>()
        val two = PointerFrame(listOf(PointerChange(1, 10, Offset(15f, 20f), false, 1), PointerChange(2, 10, Offset(50f, 50f), true, 1)))
        val scope = object : Frames(at(0, 10f, y = 10f), two, at(20, 30f, false, y = 40f)) {
            override suspend fun awaitEvent(pass: PointerEventPass) = super.awaitEvent(pass).also { seen += holder.offset.value }
        }
        // Values are read as each frame is handed out, before the task handles it, so the first is
        // still (5, 5). The offset is zeroed at the first press and stays zero while pointer 2 is
        // down.
        SuspendTask(holder, 1)(scope)
        assertEquals(listOf(Offset(5f, 5f), Offset.Zero, Offset.Zero), seen)
        // After the last lift, the offset is the up position minus the first press: (30, 40) −
        // (10, 10) = (20, 30).
        assertEquals(Offset(20f, 30f), holder.offset.value)
        assertTrue(scope.passes.all { it == PointerEventPass.Initial })
    }

    @Test
    fun aStylusDragPastTheSlopFocusesTheFirstTargetBelow() = runBlocking {
        val target = FocusTargetNode()
        val next = FocusTargetNode()
        val root = ChainNode().apply { isAttached = true }
        root.children += listOf(ChainNode(), DelegatingNode().apply { kindSet = 0x400; aggregateChildKindSet = 0x400; delegate = target; child = next })
        var exceeded = 0
        val node = HandwritingNode(root, false) { exceeded++ }
        val later = at(30, 40f, type = 3)
        // Packs 100 into the high 32 bits and 50 into the low 32.
        val bounds = PointerBounds((100L shl 32) or 50L)
        SuspendTask(node, 3)(Frames(at(0, 10f, type = 3), at(10, 12f, type = 3), at(20, 30f, type = 3), later,
            at(40, 40f, false, 3), bounds = bounds))
        // The move to x 30 is the first past the slop, so the callback fires once. The delegated
        // target records 7 and the child node records none.
        assertEquals(listOf(7, 0, 1), listOf(target.requestedFocus, next.requestedFocus, exceeded))
        // The frame after that move is consumed.
        assertTrue(later.changes[0].isConsumed())
        // Touch is not handled; a drag after the long-press timeout is no handwriting.
        SuspendTask(node, 3)(Frames(at(0, 10f), bounds = bounds))
        SuspendTask(node, 3)(Frames(at(0, 10f, type = 3), at(600, 40f, type = 3), bounds = bounds))
        assertEquals(1, exceeded)
    }
}
