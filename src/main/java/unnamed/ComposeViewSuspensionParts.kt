package unnamed

import kotlinx.coroutines.CompletableDeferred

// The pieces ComposeViewSuspension calls.

class ComposeHost(val view: ComposeHostView)

/** The host view's two suspend points: [T] (awaited by l()) and [U] (awaited by a()). */
class ComposeHostView {
    val T = HostGate()
    val U = HostGate()
}

/** A suspend point: its callers wait until open() is called. */
class HostGate {
    private val opened = CompletableDeferred<Unit>()
    fun open() {
        opened.complete(Unit)
    }
    suspend fun l() = opened.await()
    suspend fun a() = opened.await()
}
