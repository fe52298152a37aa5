package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SuspendTaskTest {
    /** Hands out [frames] in order; past the last one the handler is ended by an exception. */
    open class Frames(vararg frames: PointerFrame, override val z: PointerBounds = PointerBounds(0)) : hu4 {
        private val queue = ArrayDeque(frames.toList())
        val passes = mutableListOf<PointerEventPass>()
        override suspend fun b(pass: PointerEventPass): PointerFrame {
            passes += pass
            return queue.removeFirstOrNull() ?: throw NoSuchElementException("no more events")
        }
        override fun d() = wd5(300, 500, 8f)
    }

    private fun frame(vararg changes: gn3, buttons: Int = 0) = PointerFrame(changes.toList(), d = buttons)
    private fun change(id: Long, t: Long, x: Float, y: Float, down: Boolean, type: Int = 1) = gn3(id, t, Offset(x, y), down, type)

    @Test
    fun aCloseSecondPressCountsTwoAndAFarOrLateOneResets() = runBlocking {
        val counter = c0(wd5(300, 500, 8f))
        val firsts = mutableListOf<Offset>()
        val repeats = mutableListOf<Int>()
        val precise = mutableListOf<Int>()
        val task = SuspendTask(counter, { _, clicks -> precise += clicks }, object : ay4 {
            override fun a(position: Offset) { firsts += position }
            override fun b(position: Offset, clicks: Int) { repeats += clicks }
        })
        suspend fun press(t: Long, x: Float, type: Int = 1, buttons: Int = 0) =
            task(Frames(frame(change(1, t, x, 0f, true, type), buttons = buttons)))

        press(0, 10f)
        press(100, 14f)
        assertEquals(listOf(2), repeats)
        press(200, 60f) // too far
        press(900, 60f) // too late
        assertEquals(1, counter.b)
        assertEquals(listOf(Offset(10f, 0f), Offset(60f, 0f), Offset(60f, 0f)), firsts)
        press(950, 60f, type = 2, buttons = 1) // a mouse with its primary button: the selection observer
        press(1000, 60f, type = 2) // a mouse without it: counted, then dropped
        assertEquals(listOf(2), precise)
        assertEquals(3, counter.b)
        assertEquals(listOf(2), repeats)
        assertEquals(3, firsts.size)
    }

    @Test
    fun theDragOffsetIsZeroUntilEveryPointerIsUp() = runBlocking {
        val holder = eg3()
        holder.c.value = Offset(5f, 5f)
        val seen = mutableListOf<Offset>()
        val scope = object : Frames(
            frame(change(1, 0, 10f, 10f, true)),
            frame(change(1, 10, 15f, 20f, false), change(2, 10, 50f, 50f, true)),
            frame(change(1, 20, 30f, 40f, false), change(2, 20, 50f, 50f, false)),
        ) {
            override suspend fun b(pass: PointerEventPass): PointerFrame = super.b(pass).also { seen += holder.c.value }
        }
        SuspendTask(holder, 1)(scope)
        assertEquals(listOf(Offset(5f, 5f), Offset.Zero, Offset.Zero), seen)
        assertEquals(Offset(20f, 30f), holder.c.value)
        assertTrue(scope.passes.all { it == PointerEventPass.Initial })
    }

    @Test
    fun aStylusDragPastTheSlopFocusesTheFirstFocusTargetBelowAndConsumesThePointer() = runBlocking {
        val root = hw2().apply { H = true }
        val plain = hw2()
        val target = kh1()
        val second = kh1()
        val holder = jt0().apply { w = 0x400; x = 0x400; J = target; z = second }
        root.children += listOf(plain, holder)
        var exceeded = 0
        val node = ps4(root, false) { exceeded++ }
        val later = change(1, 30, 40f, 0f, true, 3)
        val bounds = PointerBounds((100L shl 32) or 50L)
        SuspendTask(node, 3)(Frames(frame(change(1, 0, 10f, 0f, true, 3)),
            frame(change(1, 10, 12f, 0f, true, 3)), frame(change(1, 20, 30f, 0f, true, 3)), frame(later), frame(change(1, 40, 40f, 0f, false, 3)), z = bounds))
        assertEquals(7, target.requestedFocus)
        assertEquals(0, second.requestedFocus)
        assertEquals(1, exceeded)
        assertTrue(later.b())

        // A touch down is not handled; a drag past the long-press timeout is not a handwriting drag.
        val touch = Frames(frame(change(1, 0, 10f, 0f, true)), z = bounds)
        SuspendTask(node, 3)(touch)
        val late = Frames(frame(change(1, 0, 10f, 0f, true, 3)), frame(change(1, 600, 40f, 0f, true, 3)), z = bounds)
        SuspendTask(node, 3)(late)
        assertEquals(1, touch.passes.size)
        assertEquals(1, exceeded)
    }
}
