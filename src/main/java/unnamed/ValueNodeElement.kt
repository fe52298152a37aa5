/*
 * Describes a node holding one NodeValue. It creates a ValueNode with that value, and on update
 * resets and reassigns the node only when the stored value differs by equals.
 */
package unnamed

private class ValueNodeElement(val state: NodeValue) : NodeElement() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValueNodeElement) return false

        if (other.state != state) return false
        return true
    }

    override fun hashCode(): Int {
        return state.hashCode() * 31
    }


    override fun createNode(): ElementNode {
        val result = ValueNode()
        result.value = state

        return result
    }

    override fun updateNode(node: ElementNode) {
        val applier = node as ValueNode
        val currentValue = applier.value
        // Equal values leave the node untouched, so reset runs only on a real change.
        if (currentValue != state) {
            applier.reset()
            applier.value = state
        }
    }
}
