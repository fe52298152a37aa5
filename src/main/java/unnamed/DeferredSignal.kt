package unnamed

class DeferredSignal : mw2<DeferredSignalNode>() {
    var node: DeferredSignalNode? = null
    var signal: xd0? = null

    /**
     * Equality is by identity. The fixed hash stays consistent with it.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = 234

    override fun i(): DeferredSignalNode = DeferredSignalNode(this)

    override fun k(node: DeferredSignalNode) {
        // Nothing to update on the node.
    }

    suspend fun awaitReady() {
        // The signal is created once, and later callers await the same one.
        var current = signal
        if (current == null) {
            current = nb0.i()
            signal = current
            // Let an attached node know that a signal is now awaited.
            val attachedNode = node
            if (attachedNode != null && attachedNode.H) {
                attachedNode.J0()
            }
        }
        current.awaitInternal()
    }
}
