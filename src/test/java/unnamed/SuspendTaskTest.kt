package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class SuspendTaskTest {
    // Hands out the frames in order, then throws.
    open class Frames(vararg frames: PointerFrame, override val z: PointerBounds = PointerBounds(0)) : hu4 {
        private val queue = ArrayDeque(frames.toList())
        val passes = mutableListOf<PointerEventPass>()
        override suspend fun b(pass: PointerEventPass) = queue.removeFirst().also { passes += pass }
        override fun d() = wd5(300, 500, 8f)
    }

    private fun at(t: Long, x: Float, down: Boolean = true, type: Int = 1, id: Long = 1, y: Float = 0f, buttons: Int = 0) =
        PointerFrame(listOf(gn3(id, t, Offset(x, y), down, type)), d = buttons)

    @Test
    fun aCloseSecondPressCountsTwoAFarOrLateOneResets() = runBlocking {
        val counter = c0(wd5(300, 500, 8f))
        val seen = mutableListOf<String>()
        val task = SuspendTask(counter, { _, n -> seen += "precise $n" }, object : ay4 {
            override fun a(position: Offset) { seen += "first ${position.x}" }
            override fun b(position: Offset, clicks: Int) { seen += "repeat $clicks" }
        })
        for (press in listOf(at(0, 10f), at(100, 14f), at(200, 60f), at(900, 60f),
            at(950, 60f, type = 2, buttons = 1), at(1000, 60f, type = 2))) task(Frames(press))
        assertEquals(listOf("first 10.0", "repeat 2", "first 60.0", "first 60.0", "precise 2"), seen)
        assertEquals(3, counter.b)
    }

    @Test
    fun theOffsetIsZeroUntilEveryPointerIsUp() = runBlocking {
        val holder = eg3()
        holder.c.value = Offset(5f, 5f)
        val seen = mutableListOf<Offset>()
        val two = PointerFrame(listOf(gn3(1, 10, Offset(15f, 20f), false, 1), gn3(2, 10, Offset(50f, 50f), true, 1)))
        val scope = object : Frames(at(0, 10f, y = 10f), two, at(20, 30f, false, y = 40f)) {
            override suspend fun b(pass: PointerEventPass) = super.b(pass).also { seen += holder.c.value }
        }
        SuspendTask(holder, 1)(scope)
        assertEquals(listOf(Offset(5f, 5f), Offset.Zero, Offset.Zero), seen)
        assertEquals(Offset(20f, 30f), holder.c.value)
        assertTrue(scope.passes.all { it == PointerEventPass.Initial })
    }

    @Test
    fun aStylusDragPastTheSlopFocusesTheFirstTargetBelow() = runBlocking {
        val target = kh1()
        val next = kh1()
        val root = hw2().apply { H = true }
        root.children += listOf(hw2(), jt0().apply { w = 0x400; x = 0x400; J = target; z = next })
        var exceeded = 0
        val node = ps4(root, false) { exceeded++ }
        val later = at(30, 40f, type = 3)
        val bounds = PointerBounds((100L shl 32) or 50L)
        SuspendTask(node, 3)(Frames(at(0, 10f, type = 3), at(10, 12f, type = 3), at(20, 30f, type = 3), later,
            at(40, 40f, false, 3), z = bounds))
        assertEquals(listOf(7, 0, 1), listOf(target.requestedFocus, next.requestedFocus, exceeded))
        assertTrue(later.a[0].b())
        // Touch is not handled; a drag after the long-press timeout is no handwriting.
        SuspendTask(node, 3)(Frames(at(0, 10f), z = bounds))
        SuspendTask(node, 3)(Frames(at(0, 10f, type = 3), at(600, 40f, type = 3), z = bounds))
        assertEquals(1, exceeded)
    }
}
