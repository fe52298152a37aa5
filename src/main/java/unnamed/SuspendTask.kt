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
) : suspend (hs) -> Unit {

    /**
     * Kind 2 keeps its press history in the counter between invocations, so each call compares
     * against the previous press.
     */
    constructor(counter: c0, selectionObserver: cy2, dragObserver: ay4) :
        this(2, counter, selectionObserver, dragObserver)

    constructor(coroutineScope: CoroutineScope, target: o45) : this(0, null, coroutineScope, target)

    /**
     * Any kind other than 0, 1 and 2 runs the last branch of invoke.
     */
    constructor(target: Any?, kind: Int) : this(kind, null, null, target)

    override suspend fun invoke(scope: hs) {
        when (this.kind) {
            0 -> {
                val target = this.thirdArg as o45
                val handler = scope as hu4
                // No branch leaves this loop; it runs for as long as the coroutine does.
                while (true) {
                    val inputEvent = handler.b(PointerEventPass.Main)
                    if (inputEvent.a[0].i == 2) {
                        val gestureKind = inputEvent.f
                        if (gestureKind == 4) {
                            (this.secondArg as CoroutineScope).launch { DispatchCoroutine(target, 1).run() }
                        } else if (gestureKind == 5) {
                            target.a()
                        }
                    }
                }
            }

            1 -> {
                val offsetHolder = this.thirdArg as eg3
                val handler = scope as hu4
                val down = bw4.a(scope, false, PointerEventPass.Initial)
                // The holder reads zero from the first down until every pointer is up. Only then
                // does it get the r93.f result for the first change and the down.
                offsetHolder.c.value = Offset(0L)
                // Wait until every pointer of the event has gone up.
                var inputEvent = handler.b(PointerEventPass.Initial)
                while (!inputEvent.a.all { jd3.n(it) }) {
                    inputEvent = handler.b(PointerEventPass.Initial)
                }
                val up = inputEvent.a[0]
                val delta = up.c - down.c
                offsetHolder.c.value = delta
            }

            2 -> {
                val counter = this.firstArg as c0
                val event = rf3.c(scope)
                val config = counter.c as wd5
                val previous = counter.d as gn3?
                val first = event.a[0]
                // Consecutive presses close in time and space count as repeated clicks.
                if (previous != null && first.b - previous.b < config.a()) {
                    val slop = bz0.k(config, previous.i)
                    if ((previous.c - first.c).getDistance() < slop) {
                        counter.b++
                    } else {
                        counter.b = 1
                    }
                } else {
                    counter.b = 1
                }
                // The press is recorded before any early return, so presses that end in the
                // precise paths still count for the next comparison.
                counter.d = first
                val precise = pa4.a(event)
                // Precise events go to the selection observer only when a bit of 0x21 is set in d
                // and no change reports b(). Other precise events are dropped.
                if (precise && (event.d and 0x21) != 0 && event.a.all { !it.b() }) {
                    rf3.J(scope, this.secondArg as cy2, counter, event)
                    return
                }
                if (precise) return
                val clicks = counter.b
                val ay = this.thirdArg as ay4
                // The count passed on already includes this press.
                if (clicks == 1) {
                    rf3.W(scope, ay, event)
                } else {
                    rf3.e(scope, ay, event, clicks)
                }
            }

            else -> {
                val ps = this.thirdArg as ps4
                val handler = scope as hu4
                val down = bw4.a(scope, true, PointerEventPass.Initial)
                val type = down.i
                val position = down.c.packedValue
                // Only down types 3 and 4 are handled. Any other type ends the handler without
                // reading more events.
                if (type != 3 && type != 4) return
                val bounds = handler.z.S
                // Position packs x and y as float bits in the high and low 32 bits, and bounds
                // packs two Ints the same way. For bounds 100 by 50, (99.5, 10) is inside and
                // (100, 10) is not.
                val xBits = (position shr 32).toInt()
                val yBits = (position and 0xffffffffL).toInt()
                val inBounds = Float.fromBits(xBits) >= 0.0f &&
                    Float.fromBits(xBits) < (bounds shr 32).toInt() &&
                    Float.fromBits(yBits) >= 0.0f &&
                    Float.fromBits(yBits) < (0xffffffffL and bounds).toInt()
                // A down inside the bounds, or any down when ps.L is set, is followed in the
                // Initial pass. Otherwise it is followed in Main.
                val pass = if (ps.L || inBounds) PointerEventPass.Initial else PointerEventPass.Main

                var change: gn3?
                while (true) {
                    val inputEvent = handler.b(pass)
                    change = inputEvent.a.firstOrNull { !it.b() && al4.j(it.a, down.a) && it.d }
                    if (change == null) break
                    if (change.b - down.b >= handler.d().b() || inputEvent.c == 2) {
                        change = null
                        break
                    }
                    if ((change.c - down.c).getDistance() > handler.d().c()) break
                }
                if (change == null) return

                // The gesture goes on whether or not a kh1 is found.
                if (!ps.L) {
                    // Request focus on the first focus target among the node and its delegates,
                    // otherwise on the first one among its descendants.
                    var current: hw2? = ps.e
                    var stack: h33? = null
                    while (true) {
                        if (current == null) {
                            if (!ps.e.H) {
                                k22.b("visitChildren called on an unattached node")
                            }
                            // Descendants are searched only when the node's own chain holds no
                            // kh1. The first kh1 found gets Q0(7), and that ends the whole search.
                            val branches = h33(arrayOfNulls<hw2>(16))
                            val root = ps.e
                            val child = root.z
                            if (child == null) {
                                u90.h(branches, root)
                            } else {
                                branches.b(child)
                            }
                            branches@ while (true) {
                                val size = branches.w
                                if (size == 0) break
                                val removed = branches.k(size - 1)
                                if ((removed.x and 0x400) == 0) {
                                    u90.h(branches, removed)
                                    continue
                                }
                                var branch: hw2? = removed
                                // Only the first node in a z chain with bit 0x400 in w is
                                // searched. After it, the rest of the chain is skipped.
                                while (branch != null) {
                                    if ((branch.w and 0x400) != 0) {
                                        var delegateStack: h33? = null
                                        var candidate: hw2? = branch
                                        while (candidate != null) {
                                            if (candidate is kh1) {
                                                candidate.Q0(7)
                                                break@branches
                                            }
                                            if ((candidate.w and 0x400) != 0 && candidate is jt0) {
                                                var delegate = candidate.J
                                                var count = 0
                                                while (delegate != null) {
                                                    if ((delegate.w and 0x400) != 0) {
                                                        count++
                                                        if (count == 1) {
                                                            candidate = delegate
                                                        } else {
                                                            if (delegateStack == null) {
                                                                delegateStack = h33(arrayOfNulls<hw2>(16))
                                                            }
                                                            if (candidate != null) {
                                                                delegateStack.b(candidate)
                                                                candidate = null
                                                            }
                                                            delegateStack.b(delegate)
                                                        }
                                                    }
                                                    delegate = delegate.z
                                                }
                                                if (count == 1) continue
                                            }
                                            candidate = u90.j(delegateStack)
                                        }
                                        continue@branches
                                    }
                                    branch = branch.z
                                }
                            }
                            break
                        }
                        if (current is kh1) {
                            current.Q0(7)
                            break
                        }
                        // With exactly one matching delegate, the search moves straight to it and
                        // no stack is allocated. With more, all of them are pushed and taken
                        // later.
                        if ((current.w and 0x400) != 0 && current is jt0) {
                            var delegate = current.J
                            var count = 0
                            while (delegate != null) {
                                if ((delegate.w and 0x400) != 0) {
                                    count++
                                    if (count == 1) {
                                        current = delegate
                                    } else {
                                        if (stack == null) {
                                            stack = h33(arrayOfNulls<hw2>(16))
                                        }
                                        if (current != null) {
                                            stack.b(current)
                                            current = null
                                        }
                                        stack.b(delegate)
                                    }
                                }
                                delegate = delegate.z
                            }
                            if (count == 1) continue
                        }
                        current = u90.j(stack)
                    }
                }

                // After ps.K runs, a() is called on the accepted change and on every later change
                // of the same pointer, until no matching change appears.
                ps.K.invoke()
                change.a()
                while (true) {
                    val inputEvent = handler.b(PointerEventPass.Initial)
                    val next = inputEvent.a.firstOrNull { !it.b() && al4.j(it.a, down.a) && it.d } ?: return
                    next.a()
                }
            }
        }
    }
}
