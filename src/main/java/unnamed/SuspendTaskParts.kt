package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass

// The pointer-input pieces SuspendTask calls, with only the members it uses.

/** The receiver a pointer input handler runs with. */
interface PointerHandlerScope

/** A pointer event scope: [awaitEvent] awaits the next event in a pass, [bounds] holds the bounds. */
interface AwaitPointerScope : PointerHandlerScope {
    suspend fun awaitEvent(pass: PointerEventPass): PointerFrame
    val bounds: PointerBounds
    val viewConfiguration: TouchConfiguration
}

/** One pointer event: its [changes], [type] (4 enter, 5 exit), [classification] (2 deep press) and [buttons]. */
class PointerFrame(val changes: List<PointerChange>, val type: Int = 0, val classification: Int = 0, val buttons: Int = 0)

/** The input area's size: width in the high 32 bits of [packedSize], height in the low ones. */
class PointerBounds(val packedSize: Long)

/**
 * One pointer's change: its [type] is 1 touch, 2 mouse, 3 stylus, 4 eraser; consume() consumes it,
 * isConsumed() tells whether it is consumed.
 */
class PointerChange(val id: Long, val uptimeMillis: Long, val position: Offset, val pressed: Boolean, val type: Int) {
    private var consumed = false
    fun consume() {
        consumed = true
    }
    fun isConsumed(): Boolean = consumed
}

/** View configuration: timeouts in ms, touch slop in px. */
class TouchConfiguration(val doubleTapTimeoutMillis: Long, val longPressTimeoutMillis: Long, val touchSlop: Float)

/** Click counter: [clicks] so far and the [previousPress]. */
class ClickCounter(val configuration: TouchConfiguration) {
    var clicks = 0
    var previousPress: PointerChange? = null
}

/** Selection by a precise pointer: told where the press is and how many clicks it makes. */
fun interface PreciseSelectionObserver {
    fun onPress(position: Offset, clicks: Int)
}

/** Selection by touch: a first press, or a repeated one with its click count. */
interface TouchSelectionObserver {
    fun onFirstPress(position: Offset)
    fun onRepeatedPress(position: Offset, clicks: Int)
}

/** A hover target: [WorkSource.dispatch] on enter, onExit() on exit. */
interface HoverTarget : WorkSource {
    fun onExit()
}

/** Holds the drag [offset]. */
class DragOffsetHolder {
    val offset: MutableState<Offset> = mutableStateOf(Offset.Zero)
}

/** Stylus handwriting node: [onSlopPassed] runs once a stylus drag passes the touch slop. */
class HandwritingNode(val node: ChainNode, var isFocused: Boolean, val onSlopPassed: () -> Unit)

/**
 * A node: its [kindSet] (0x400 focus target), the kind bits of everything below it, the next node
 * of its chain [child], and the first nodes of its child layouts.
 */
open class ChainNode {
    var kindSet = 0
    var aggregateChildKindSet = 0
    var child: ChainNode? = null
    var isAttached = false
    val children = mutableListOf<ChainNode>()
}

/** A focus target; requestFocus takes a direction (7: entering). */
open class FocusTargetNode : ChainNode() {
    var requestedFocus = 0
    init {
        kindSet = 0x400
    }
    open fun requestFocus(direction: Int) {
        requestedFocus = direction
    }
}

/** A node with delegates; [delegate] is the first of them. */
open class DelegatingNode : ChainNode() {
    var delegate: ChainNode? = null
}

/** A stack of nodes. */
class NodeStack(initial: Array<ChainNode?>) {
    private val items = ArrayList<ChainNode>(initial.size)
    val size: Int get() = items.size
    fun push(node: ChainNode) {
        items.add(node)
    }
    fun removeAt(index: Int): ChainNode = items.removeAt(index)
}

/** Pushes the first nodes of [node]'s child layouts, the first child on top. */
fun pushChildren(stack: NodeStack, node: ChainNode) {
    for (child in node.children.asReversed()) stack.push(child)
}

/** Pops the top of [stack], or null when there is none. */
fun popOrNull(stack: NodeStack?): ChainNode? = if (stack == null || stack.size == 0) null else stack.removeAt(stack.size - 1)

/** Awaits an event whose pointers are all down (and unconsumed when [requireUnconsumed]); returns its first change. */
suspend fun awaitFirstDown(scope: PointerHandlerScope, requireUnconsumed: Boolean, pass: PointerEventPass): PointerChange {
    while (true) {
        val event = (scope as AwaitPointerScope).awaitEvent(pass)
        if (event.changes.all { it.pressed && !(requireUnconsumed && it.isConsumed()) }) return event.changes[0]
    }
}

/** Awaits an event whose pointers are all down. */
suspend fun awaitAllDown(scope: PointerHandlerScope): PointerFrame {
    while (true) {
        val event = (scope as AwaitPointerScope).awaitEvent(PointerEventPass.Main)
        if (event.changes.all { it.pressed }) return event
    }
}

/** Precise-pointer selection. */
fun selectByPrecisePointer(scope: PointerHandlerScope, observer: PreciseSelectionObserver, counter: ClickCounter, event: PointerFrame) =
    observer.onPress(event.changes[0].position, counter.clicks)

/** First touch press. */
fun selectFirstPress(scope: PointerHandlerScope, observer: TouchSelectionObserver, event: PointerFrame) =
    observer.onFirstPress(event.changes[0].position)

/** Repeated touch press. */
fun selectRepeatedPress(scope: PointerHandlerScope, observer: TouchSelectionObserver, event: PointerFrame, clicks: Int) =
    observer.onRepeatedPress(event.changes[0].position, clicks)

/** Whether the pointer is up. */
fun changedToUp(change: PointerChange): Boolean = !change.pressed

/** The slop within which a press counts as a repeat; the same for every pointer type here. */
fun repeatSlop(config: TouchConfiguration, pointerType: Int): Float = config.touchSlop

/** Whether every pointer of the event is a mouse. */
fun isMouseEvent(event: PointerFrame): Boolean = event.changes.all { it.type == 2 }

/** Whether two pointer ids are the same. */
fun samePointer(first: Long, second: Long): Boolean = first == second
