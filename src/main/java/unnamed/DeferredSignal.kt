/*
 * Lets coroutines suspend until a shared CompletableDeferred completes. The first awaitReady call
 * creates the deferred, stores it in signal and calls completeSignal on the node if that node is
 * attached. Every later caller awaits that same instance.
 */
package unnamed

import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.CompletableDeferred

class DeferredSignal : ModifierNodeElement<DeferredSignalNode>() {
    var node: DeferredSignalNode? = null
    var signal: CompletableDeferred<Unit>? = null

    /**
     * Equality is by identity, so two separately built elements are never equal, even when both
     * are empty.
     */
    override fun equals(other: Any?): Boolean = other === this

    /**
     * A constant hash stays consistent with identity equality, since equal elements are always the
     * same instance.
     */
    override fun hashCode(): Int = 234

    override fun create(): DeferredSignalNode = DeferredSignalNode(this)

    override fun update(node: DeferredSignalNode) {
        // Nothing to update on the node.
    }

    suspend fun awaitReady() {
        var current = signal
        // signal is stored before completeSignal runs, so the new deferred is already in place
        // during that call.
        if (current == null) {
            current = CompletableDeferred()
            signal = current
            // Let an attached node know that a signal is now awaited.
            val attachedNode = node
            if (attachedNode != null && attachedNode.isAttached) {
                attachedNode.completeSignal()
            }
        }
        // Suspends until the deferred completes, however that happens; if no node is attached,
        // nothing here completes it.
        current.await()
    }
}
