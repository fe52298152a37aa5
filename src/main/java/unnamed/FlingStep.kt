package unnamed

// Flings through the node's resolved fling behavior and stores the returned value in [result].
internal suspend fun performFling(node: FlingNode, session: DragSession, ignored: DragInput, result: FloatBox, velocity: Float) {
    val scroller = NodeScroller(node, session)
    // The velocity is passed unchanged, and result is overwritten with the fling's return value.
    result.value = with(node.resolvedFlingBehavior) { scroller.performFling(velocity) }
}
