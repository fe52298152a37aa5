package unnamed

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

// The pieces performFling calls.

/** A node that flings with [resolvedFlingBehavior]. */
class FlingNode(val resolvedFlingBehavior: FlingBehavior)

/** The drag a fling continues: scrollBy moves it and returns the distance used. */
fun interface DragSession {
    fun scrollBy(pixels: Float): Float
}

/** The drag input; performFling does not read it. */
class DragInput

class FloatBox(var value: Float = 0f)

/** Scrolls a fling of [node] through [session]. */
class NodeScroller(val node: FlingNode, val session: DragSession) : ScrollScope {
    override fun scrollBy(pixels: Float): Float = session.scrollBy(pixels)
}
