/*
 * Tests modifier elements. DeferredSignal must wake every coroutine awaiting it once the signal is
 * attached to a node. PropertiesElement and ValueNodeElement must compare by their fields and
 * update an existing node only where something changed. StylusHoverIconModifierElement must reset
 * a node's icon state when it updates it.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.node.TouchBoundsExpansion
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class ModifierElementsTest {
    @Test
    fun aSignalAwaitedTwiceCompletesBothCallersOnAttach() = runBlocking {
        val signal = DeferredSignal()
        // CoroutineStart.UNDISPATCHED runs both callers up to their suspension at once, so both
        // are waiting before the scene exists.
        val callers = List(2) { launch(start = CoroutineStart.UNDISPATCHED) { signal.awaitReady() } }
        assertFalse(callers.any { it.isCompleted })
        // Rendering the Box attaches the signal's node, which should release both waiting callers.
        val scene = ImageComposeScene(20, 20) { Box(Modifier.then(signal)) }
        scene.render()
        // The timeout turns a caller that is never woken into a failure rather than a hang.
        withTimeout(10_000) { callers.joinAll() }
        scene.close()
    }

    /**
     * One shared lambda instance lets default elements compare equal; a fresh {} differs by
     * identity, as the inequality check below shows.
     */
    private val onChange: (Any?) -> Unit = {}

    private fun properties(owner: String = "o", key: String = "k", value: Any? = null, maxLines: Int = 1, cb: ((Any?) -> Unit)? = onChange) =
        PropertiesElement(ElementOwner(owner), ScopeInfo(ScopeKey(key), value), FillPolicy.Wrap, cb, maxLines, true, 1, 0)

    @Test
    fun propertiesElementUpdatesOnlyWhatChanged() {
        assertEquals(properties(), properties())
        assertEquals(properties().hashCode(), properties().hashCode())
        assertNotEquals(properties(), properties(cb = {}))
        assertNotEquals(properties(), properties(maxLines = 2))
        val node = properties().create() as PropertiesNode
        // The same node is updated three times, and lastUpdate holds four flags per update. An
        // identical element sets none, a changed value sets only the third, and changing owner,
        // key and callback together sets all four. The flags compare against the element applied
        // last, not the one that created the node.
        val updates = listOf(properties(), properties(value = 1), properties("p", "j", 1, cb = null)).map {
            it.update(node)
            node.lastUpdate
        }
        assertEquals(listOf(listOf(false, false, false, false), listOf(false, false, true, false), listOf(true, true, true, true)), updates)
    }

    @Test
    fun valueNodeElementResetsOnlyForANewValue() {
        // ValueNodeElement is built through its NodeValue constructor by reflection, with access
        // forced open.
        val constructor = Class.forName("unnamed.ValueNodeElement").getDeclaredConstructor(NodeValue::class.java)
        constructor.isAccessible = true
        fun element(v: Any?) = constructor.newInstance(NodeValue(v)) as NodeElement
        assertEquals(listOf(element("a"), element("a").hashCode()), listOf(element("a"), element("a").hashCode()))
        assertNotEquals(element("a"), element("b"))
        val node = element("a").create() as ValueNode
        val kept = node.value
        // Updating with an equal value keeps the very same NodeValue instance; only a different
        // value replaces it.
        element("a").update(node)
        assertSame(kept, node.value)
        element("b").update(node)
        assertEquals(NodeValue("b"), node.value)
    }

    @Test
    fun stylusElementRestoresTheIconAndRedisplaysItIfShown() {
        val element = StylusHoverIconModifierElement(TouchBoundsExpansion.Absolute(1, 2, 3, 4))
        val same = StylusHoverIconModifierElement(TouchBoundsExpansion.Absolute(1, 2, 3, 4))
        assertEquals(listOf(element, element.hashCode()), listOf(same, same.hashCode()))
        assertNotEquals(element, StylusHoverIconModifierElement(null))
        // shown has its icon displayed, while hidden has the icon set but never displayed.
        val shown = element.create().apply { icon = PointerIcon.Hand; displayIcon() }
        val hidden = element.create().apply { icon = PointerIcon.Hand }
        StylusHoverIconModifierElement(null).update(shown)
        element.update(hidden)
        // After the update, the displayed node shows the stylus icon again and its expansion
        // becomes null. The other node gets the stylus icon back but still displays nothing.
        assertEquals(listOf(PointerIcons.stylusIcon, null), listOf(shown.displayedIcon, shown.touchBoundsExpansion))
        assertEquals(listOf(PointerIcons.stylusIcon, null), listOf(hidden.icon, hidden.displayedIcon))
    }
}
