/*
 * Runs one of four pointer gesture loops, chosen by the kind passed at construction, with the
 * pointer event scope as receiver. Each constructor fills the three argument slots differently,
 * and invoke casts them back for its kind. Kind 0 reports events to a hover target, and kind 1
 * records a drag offset in a holder. Kind 2 counts repeated presses in a shared counter and hands
 * the press to one of two selection observers. Any other kind follows a down of type 3 or 4 past
 * touch slop, moves focus to a focus target and then consumes that pointer's changes.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer input handler run with the pointer event scope as receiver; [kind] selects which one.
 */
class SuspendTask private constructor(
    private val kind: Int,
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
) : suspend (PointerHandlerScope) -> Unit {

    /**
     * Kind 2 puts the counter in the first slot, the precise-pointer observer in the second and
     * the touch observer in the third.
     */
    constructor(counter: ClickCounter, selectionObserver: PreciseSelectionObserver, dragObserver: TouchSelectionObserver) :
        this(2, counter, selectionObserver, dragObserver)

    /**
     * Kind 0 leaves the first slot null, and the scope is used to launch the hover dispatch.
     */
    constructor(coroutineScope: CoroutineScope, target: HoverTarget) : this(0, null, coroutineScope, target)

    /**
     * The target goes to the third slot. It is read as DragOffsetHolder for kind 1 and as
     * HandwritingNode for every kind other than 0, 1 and 2.
     */
    constructor(target: Any?, kind: Int) : this(kind, null, null, target)

    override suspend fun invoke(scope: PointerHandlerScope) {
        when (this.kind) {
            // This loop has no break or return.
            0 -> {
                val target = this.thirdArg as HoverTarget
                val handler = scope as AwaitPointerScope
                while (true) {
                    val inputEvent = handler.awaitEvent(PointerEventPass.Main)
                    // Only events whose first change has type 2 count. Event type 4 launches
                    // DispatchCoroutine(target, 1) in the given scope without waiting for it, and
                    // type 5 calls onExit directly.
                    if (inputEvent.changes[0].type == 2) {
                        val gestureKind = inputEvent.type
                        if (gestureKind == 4) {
                            (this.secondArg as CoroutineScope).launch { DispatchCoroutine(target, 1).run() }
                        } else if (gestureKind == 5) {
                            target.onExit()
                        }
                    }
                }
            }

            1 -> {
                val offsetHolder = this.thirdArg as DragOffsetHolder
                val handler = scope as AwaitPointerScope
                val down = awaitFirstDown(scope, false, PointerEventPass.Initial)
                // The holder reads zero from the first down until every pointer is up. Only then
                // does it get the offset from the down to the first change of that event.
                offsetHolder.offset.value = Offset(0L)
                // Wait until every pointer of the event has gone up.
                var inputEvent = handler.awaitEvent(PointerEventPass.Initial)
                while (!inputEvent.changes.all { changedToUp(it) }) {
                    inputEvent = handler.awaitEvent(PointerEventPass.Initial)
                }
                val up = inputEvent.changes[0]
                // For example, a down at (10, 10) and a final up at (40, 25) store (30, 15).
                val delta = up.position - down.position
                offsetHolder.offset.value = delta
            }

            2 -> {
                val counter = this.firstArg as ClickCounter
                // The click count and previousPress live in the shared counter, so they carry over
                // from one invocation to the next.
                val event = awaitAllDown(scope)
                val config = counter.configuration
                val previous = counter.previousPress
                val first = event.changes[0]
                // Consecutive presses close in time and space count as repeated clicks.
                if (previous != null && first.uptimeMillis - previous.uptimeMillis < config.doubleTapTimeoutMillis) {
                    val slop = repeatSlop(config, previous.type)
                    if ((previous.position - first.position).getDistance() < slop) {
                        counter.clicks++
                    } else {
                        counter.clicks = 1
                    }
                } else {
                    counter.clicks = 1
                }
                // previousPress is replaced on every press, so the next press is compared with
                // this one whether or not it counted as a repeat.
                counter.previousPress = first
                val precise = isMouseEvent(event)
                // Precise events go to the selection observer only when a bit of 0x21 is set in the
                // buttons and no change is consumed. Other precise events are dropped.
                if (precise && (event.buttons and 0x21) != 0 && event.changes.all { !it.isConsumed() }) {
                    selectByPrecisePointer(scope, this.secondArg as PreciseSelectionObserver, counter, event)
                    return
                }
                if (precise) return
                val clicks = counter.clicks
                val observer = this.thirdArg as TouchSelectionObserver
                // A count of 1 starts a new selection; 2 or more goes to the repeated-press
                // handler along with the count.
                if (clicks == 1) {
                    selectFirstPress(scope, observer, event)
                } else {
                    selectRepeatedPress(scope, observer, event, clicks)
                }
            }

            else -> {
                val handwriting = this.thirdArg as HandwritingNode
                val handler = scope as AwaitPointerScope
                val down = awaitFirstDown(scope, true, PointerEventPass.Initial)
                val type = down.type
                val position = down.position.packedValue
                // Any down type other than 3 or 4 ends the handler without consuming anything.
                if (type != 3 && type != 4) return
                // The position packs two Float bit patterns, x in the high 32 bits and y in the
                // low 32. The bounds pack width high and height low as integers, so a down at (-1,
                // 5) in a 100 by 50 area is outside.
                val bounds = handler.bounds.packedSize
                val xBits = (position shr 32).toInt()
                val yBits = (position and 0xffffffffL).toInt()
                val inBounds = Float.fromBits(xBits) >= 0.0f &&
                    Float.fromBits(xBits) < (bounds shr 32).toInt() &&
                    Float.fromBits(yBits) >= 0.0f &&
                    Float.fromBits(yBits) < (0xffffffffL and bounds).toInt()
                // A down inside the bounds, or any down once the node is focused, is followed in the
                // Initial pass. Otherwise it is followed in Main.
                val pass = if (handwriting.isFocused || inBounds) PointerEventPass.Initial else PointerEventPass.Main

                var change: PointerChange?
                while (true) {
                    val inputEvent = handler.awaitEvent(pass)
                    // If no unconsumed, pressed change of the same pointer appears, the handler
                    // ends with nothing consumed. A long press or an event with classification 2
                    // does the same. A move farther than touchSlop accepts the change (with a slop
                    // of 8, a 10-pixel move), while smaller moves keep waiting.
                    change = inputEvent.changes.firstOrNull { !it.isConsumed() && samePointer(it.id, down.id) && it.pressed }
                    if (change == null) break
                    if (change.uptimeMillis - down.uptimeMillis >= handler.viewConfiguration.longPressTimeoutMillis || inputEvent.classification == 2) {
                        change = null
                        break
                    }
                    if ((change.position - down.position).getDistance() > handler.viewConfiguration.touchSlop) break
                }
                if (change == null) return

                // The gesture goes on whether or not a FocusTargetNode is found.
                if (!handwriting.isFocused) {
                    // Request focus on the first focus target among the node and its delegates,
                    // otherwise on the first one among its descendants.
                    var current: ChainNode? = handwriting.node
                    // Holds delegates still to visit when a delegating node has more than one
                    // delegate with bit 0x400.
                    var stack: NodeStack? = null
                    while (true) {
                        // Reached once popOrNull yields no further node in the node's own chain,
                        // so the descendants are searched next.
                        if (current == null) {
                            if (!handwriting.node.isAttached) {
                                error("visitChildren called on an unattached node")
                            }
                            // Descendants are searched only when the node's own chain holds no
                            // focus target. The first one found gets requestFocus(7), and that ends the whole search.
                            val branches = NodeStack(arrayOfNulls<ChainNode>(16))
                            val root = handwriting.node
                            val child = root.child
                            if (child == null) {
                                pushChildren(branches, root)
                            } else {
                                branches.push(child)
                            }
                            branches@ while (true) {
                                val size = branches.size
                                if (size == 0) break
                                // Nodes are taken from the end, so the branch pushed last is
                                // searched first.
                                val removed = branches.removeAt(size - 1)
                                // When the aggregate kind set lacks bit 0x400, only the node's
                                // children are pushed and its own chain is not searched.
                                if ((removed.aggregateChildKindSet and 0x400) == 0) {
                                    pushChildren(branches, removed)
                                    continue
                                }
                                var branch: ChainNode? = removed
                                // Only the first node in a child chain with bit 0x400 in its kindSet is
                                // searched. After it, the rest of the chain is skipped.
                                while (branch != null) {
                                    if ((branch.kindSet and 0x400) != 0) {
                                        var delegateStack: NodeStack? = null
                                        var candidate: ChainNode? = branch
                                        while (candidate != null) {
                                            if (candidate is FocusTargetNode) {
                                                candidate.requestFocus(7)
                                                break@branches
                                            }
                                            // Applies the same delegate expansion to the matched
                                            // node as the search of the node's own chain does.
                                            if ((candidate.kindSet and 0x400) != 0 && candidate is DelegatingNode) {
                                                var delegate = candidate.delegate
                                                var count = 0
                                                while (delegate != null) {
                                                    if ((delegate.kindSet and 0x400) != 0) {
                                                        count++
                                                        if (count == 1) {
                                                            candidate = delegate
                                                        } else {
                                                            if (delegateStack == null) {
                                                                delegateStack = NodeStack(arrayOfNulls<ChainNode>(16))
                                                            }
                                                            if (candidate != null) {
                                                                delegateStack.push(candidate)
                                                                candidate = null
                                                            }
                                                            delegateStack.push(delegate)
                                                        }
                                                    }
                                                    delegate = delegate.child
                                                }
                                                if (count == 1) continue
                                            }
                                            candidate = popOrNull(delegateStack)
                                        }
                                        // A searched chain without a focus target moves on to the
                                        // next branch without pushing its children. A chain with
                                        // no node carrying the bit pushes none either.
                                        continue@branches
                                    }
                                    branch = branch.child
                                }
                            }
                            // After the descendant search, whether or not a target was found, the
                            // search of the node's own chain ends too.
                            break
                        }
                        if (current is FocusTargetNode) {
                            current.requestFocus(7)
                            break
                        }
                        // Delegates are walked through child. With exactly one delegate carrying
                        // bit 0x400, the search moves to it. With two or more, all are pushed and
                        // visited from the last one back. With none, the next node comes from
                        // popOrNull.
                        if ((current.kindSet and 0x400) != 0 && current is DelegatingNode) {
                            var delegate = current.delegate
                            var count = 0
                            while (delegate != null) {
                                if ((delegate.kindSet and 0x400) != 0) {
                                    count++
                                    if (count == 1) {
                                        current = delegate
                                    } else {
                                        if (stack == null) {
                                            stack = NodeStack(arrayOfNulls<ChainNode>(16))
                                        }
                                        if (current != null) {
                                            stack.push(current)
                                            current = null
                                        }
                                        stack.push(delegate)
                                    }
                                }
                                delegate = delegate.child
                            }
                            if (count == 1) continue
                        }
                        current = popOrNull(stack)
                    }
                }

                // After onSlopPassed runs, the accepted change and every later change are consumed, each
                // of the same pointer, until no matching change appears.
                handwriting.onSlopPassed.invoke()
                change.consume()
                while (true) {
                    val inputEvent = handler.awaitEvent(PointerEventPass.Initial)
                    val next = inputEvent.changes.firstOrNull { !it.isConsumed() && samePointer(it.id, down.id) && it.pressed } ?: return
                    next.consume()
                }
            }
        }
    }
}
