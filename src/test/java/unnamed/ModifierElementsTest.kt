package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.node.TouchBoundsExpansion
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ModifierElementsTest {
    @Test
    fun aDeferredSignalAwaitedByTwoCallersCompletesBothOnceItsNodeIsAttached() = runBlocking {
        val signal = DeferredSignal()
        val first = launch(start = CoroutineStart.UNDISPATCHED) { signal.awaitReady() }
        val second = launch(start = CoroutineStart.UNDISPATCHED) { signal.awaitReady() }
        assertFalse(first.isCompleted || second.isCompleted)
        val scene = ImageComposeScene(20, 20) { Box(Modifier.then(signal).size(5.dp)) }
        scene.render()
        withTimeout(10_000) {
            first.join()
            second.join()
            signal.awaitReady()
        }
        scene.close()
    }

    private val onChange: (Any?) -> Unit = {}

    private fun properties(owner: String = "o", key: String = "k", value: Any? = null, maxLines: Int = 1, cb: ((Any?) -> Unit)? = onChange) =
        PropertiesElement(ElementOwner(owner), ScopeInfo(ScopeKey(key), value), FillPolicy.Wrap, cb, maxLines, true, 1, 0)

    @Test
    fun propertiesElementComparesItsValuesAndUpdatesOnlyWhatChanged() {
        assertEquals(properties(), properties())
        assertEquals(properties().hashCode(), properties().hashCode())
        assertNotEquals(properties(), properties(cb = {}))
        assertNotEquals(properties(), properties(maxLines = 2))
        val node = properties().create() as PropertiesNode
        properties().update(node)
        assertEquals(listOf(false, false, false, false), node.lastUpdate)
        properties(value = 1).update(node)
        assertEquals(listOf(false, false, true, false), node.lastUpdate)
        properties(owner = "p", key = "j", value = 1, cb = null).update(node)
        assertEquals(listOf(true, true, true, true), node.lastUpdate)
    }

    @Test
    fun valueNodeElementResetsItsNodeOnlyForADifferentValue() {
        val constructor = Class.forName("unnamed.ValueNodeElement").getDeclaredConstructor(NodeValue::class.java)
        constructor.isAccessible = true
        fun element(v: Any?) = constructor.newInstance(NodeValue(v)) as StateHolder2
        assertEquals(element("a"), element("a"))
        assertEquals(element("a").hashCode(), element("a").hashCode())
        assertNotEquals(element("a"), element("b"))
        val node = element("a").create() as ValueNode
        val kept = node.value
        element("a").update(node)
        assertSame(kept, node.value)
        element("b").update(node)
        assertEquals(NodeValue("b"), node.value)
    }

    @Test
    fun stylusHoverIconElementRestoresTheIconAndRedisplaysItOnlyWhenShown() {
        val expansion = TouchBoundsExpansion.Absolute(1, 2, 3, 4)
        val element = StylusHoverIconModifierElement(expansion)
        assertEquals(element, StylusHoverIconModifierElement(expansion))
        assertEquals(element.hashCode(), StylusHoverIconModifierElement(expansion).hashCode())
        assertNotEquals(element, StylusHoverIconModifierElement(null))
        val shown = element.create().apply { icon = PointerIcon.Hand; displayIcon() }
        StylusHoverIconModifierElement(null).update(shown)
        assertEquals(PointerIcons.stylusIcon, shown.displayedIcon)
        assertNull(shown.touchBoundsExpansion)
        val hidden = element.create().apply { icon = PointerIcon.Hand }
        element.update(hidden)
        assertEquals(PointerIcons.stylusIcon, hidden.icon)
        assertTrue(!hidden.isIconDisplayed && hidden.displayedIcon == null)
    }
}
