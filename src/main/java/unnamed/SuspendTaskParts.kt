package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass

// The pointer-input pieces SuspendTask calls, with only the members it uses.

/** The receiver a pointer input handler runs with. */
interface hs

/** A pointer event scope: [b] awaits the next event in a pass, [z] holds the bounds, [d] the view configuration. */
interface hu4 : hs {
    suspend fun b(pass: PointerEventPass): PointerFrame
    val z: PointerBounds
    fun d(): wd5
}

/** One pointer event: its changes [a], kind [f] (4 enter, 5 exit), classification [c] (2 deep press) and buttons [d]. */
class PointerFrame(val a: List<gn3>, val f: Int = 0, val c: Int = 0, val d: Int = 0)

/** The input area's size: width in the high 32 bits of [S], height in the low ones. */
class PointerBounds(val S: Long)

/**
 * One pointer's change: id [a], time [b], position [c], pressed [d] and pointer type [i]
 * (1 touch, 2 mouse, 3 stylus, 4 eraser); a() consumes it, b() tells whether it is consumed.
 */
class gn3(val a: Long, val b: Long, val c: Offset, val d: Boolean, val i: Int) {
    private var consumed = false
    fun a() {
        consumed = true
    }
    fun b(): Boolean = consumed
}

/** View configuration: a() double-tap timeout, b() long-press timeout (ms), c() touch slop (px). */
class wd5(private val doubleTapTimeout: Long, private val longPressTimeout: Long, private val touchSlop: Float) {
    fun a(): Long = doubleTapTimeout
    fun b(): Long = longPressTimeout
    fun c(): Float = touchSlop
}

/** Click counter: [b] clicks so far, [c] the configuration, [d] the previous press. */
class c0(val c: wd5) {
    var b = 0
    var d: gn3? = null
}

/** Selection by a precise pointer: told where the press is and how many clicks it makes. */
fun interface cy2 {
    fun a(position: Offset, clicks: Int)
}

/** Selection by touch: a() for a first press, b() for a repeated one with its click count. */
interface ay4 {
    fun a(position: Offset)
    fun b(position: Offset, clicks: Int)
}

/** A hover target: [WorkSource.dispatch] on enter, a() on exit. */
interface o45 : WorkSource {
    fun a()
}

/** Holds the drag offset [c]. */
class eg3 {
    val c: MutableState<Offset> = mutableStateOf(Offset.Zero)
}

/**
 * Stylus handwriting node: [e] its node, [L] whether it is focused, [K] run once a stylus drag
 * passes the touch slop.
 */
class ps4(val e: hw2, var L: Boolean, val K: () -> Unit)

/**
 * A node: kind bits [w] (0x400 focus target), the kind bits of everything below it [x], the next
 * node of its chain [z], attached [H], and the first nodes of its child layouts.
 */
open class hw2 {
    var w = 0
    var x = 0
    var z: hw2? = null
    var H = false
    val children = mutableListOf<hw2>()
}

/** A focus target; Q0 requests focus (7: entering). */
open class kh1 : hw2() {
    var requestedFocus = 0
    init {
        w = 0x400
    }
    open fun Q0(direction: Int) {
        requestedFocus = direction
    }
}

/** A node with delegates; [J] is the first of them. */
open class jt0 : hw2() {
    var J: hw2? = null
}

/** A stack of nodes: b() pushes, k() removes at an index, [w] is its size. */
class h33(initial: Array<hw2?>) {
    private val items = ArrayList<hw2>(initial.size)
    val w: Int get() = items.size
    fun b(node: hw2) {
        items.add(node)
    }
    fun k(index: Int): hw2 = items.removeAt(index)
}

object u90 {
    /** Pushes the first nodes of [node]'s child layouts, the first child on top. */
    fun h(stack: h33, node: hw2) {
        for (child in node.children.asReversed()) stack.b(child)
    }

    /** Pops the top of [stack], or null when there is none. */
    fun j(stack: h33?): hw2? = if (stack == null || stack.w == 0) null else stack.k(stack.w - 1)

    /** Redraws the indication node. */
    fun I(node: kq0) = node.redraw()
}

object bw4 {
    /** Awaits an event whose pointers are all down (and unconsumed when [requireUnconsumed]); returns its first change. */
    suspend fun a(scope: hs, requireUnconsumed: Boolean, pass: PointerEventPass): gn3 {
        while (true) {
            val event = (scope as hu4).b(pass)
            if (event.a.all { it.d && !(requireUnconsumed && it.b()) }) return event.a[0]
        }
    }
}

object rf3 {
    /** Awaits an event whose pointers are all down. */
    suspend fun c(scope: hs): PointerFrame {
        while (true) {
            val event = (scope as hu4).b(PointerEventPass.Main)
            if (event.a.all { it.d }) return event
        }
    }

    /** Precise-pointer selection. */
    fun J(scope: hs, observer: cy2, counter: c0, event: PointerFrame) = observer.a(event.a[0].c, counter.b)

    /** First touch press. */
    fun W(scope: hs, observer: ay4, event: PointerFrame) = observer.a(event.a[0].c)

    /** Repeated touch press. */
    fun e(scope: hs, observer: ay4, event: PointerFrame, clicks: Int) = observer.b(event.a[0].c, clicks)
}

object jd3 {
    /** Whether the pointer is up. */
    fun n(change: gn3): Boolean = !change.d
}

object bz0 {
    /** The slop within which a press counts as a repeat; the same for every pointer type here. */
    fun k(config: wd5, pointerType: Int): Float = config.c()
}

object pa4 {
    /** Whether every pointer of the event is a mouse. */
    fun a(event: PointerFrame): Boolean = event.a.all { it.i == 2 }
}

object al4 {
    /** Whether two pointer ids are the same. */
    fun j(first: Long, second: Long): Boolean = first == second
}

object k22 {
    fun b(message: String): Nothing = throw IllegalStateException(message)
}
