package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TouchBoundsExpansion

// The pieces PropertiesElement, ValueNodeElement and StylusHoverIconModifierElement call.

/** A modifier element under the names createNode / updateNode. */
abstract class NodeElement : ModifierNodeElement<ElementNode>() {
    abstract fun createNode(): ElementNode
    abstract fun updateNode(node: ElementNode)
    final override fun create(): ElementNode = createNode()
    final override fun update(node: ElementNode) = updateNode(node)
}

abstract class ElementNode : Modifier.Node()

data class ElementOwner(val id: Any?)

/** A scope whose [key] tells whether a new one draws differently from the current one. */
data class ScopeInfo(val key: ScopeKey, val value: Any? = null)

data class ScopeKey(val name: String) {
    fun matches(other: ScopeKey): Boolean = this == other
}

enum class FillPolicy { Wrap, Fill }

/** The node of a [PropertiesElement]; each compute/changed call stores its values and tells whether they changed. */
class PropertiesNode(
    var owner: ElementOwner,
    var scope: ScopeInfo,
    var fillPolicy: FillPolicy,
    var onChange: ((Any?) -> Unit)?,
    var maxLines: Int,
    var enabled: Boolean,
    var minLines: Int,
    var flags: Int,
) : ElementNode() {
    /** What the last update changed: scope (drawing), owner, layout values, callbacks. */
    var lastUpdate = listOf(false, false, false, false)

    fun ownerChanged(owner: ElementOwner): Boolean {
        if (this.owner == owner) return false
        this.owner = owner
        return true
    }

    fun computeScope(scope: ScopeInfo, flags: Int, minLines: Int, enabled: Boolean, fillPolicy: FillPolicy, maxLines: Int): Boolean {
        val changed = this.scope != scope || this.flags != flags || this.minLines != minLines ||
            this.enabled != enabled || this.fillPolicy != fillPolicy || this.maxLines != maxLines
        this.scope = scope
        this.flags = flags
        this.minLines = minLines
        this.enabled = enabled
        this.fillPolicy = fillPolicy
        this.maxLines = maxLines
        return changed
    }

    fun computeOnChange(onChange: ((Any?) -> Unit)?, extra: Any?): Boolean {
        val changed = this.onChange !== onChange
        this.onChange = onChange
        return changed
    }

    fun update(scopeChanged: Boolean, ownerChanged: Boolean, layoutChanged: Boolean, callbacksChanged: Boolean) {
        lastUpdate = listOf(scopeChanged, ownerChanged, layoutChanged, callbacksChanged)
    }
}

data class NodeValue(val value: Any?)

/** The node of a ValueNodeElement; reset() drops its value. */
class ValueNode : ElementNode() {
    var value: NodeValue? = null
    fun reset() {
        value = null
    }
}

object PointerIcons {
    /** The icon shown while a stylus hovers (the handwriting icon, type 1022, on Android; the text icon here). */
    val stylusIcon: PointerIcon = PointerIcon.Text
}

/** The node of a [StylusHoverIconModifierElement]: displayIcon() shows [icon]. */
class StylusHoverIconNode(var icon: PointerIcon, var touchBoundsExpansion: TouchBoundsExpansion?) : Modifier.Node() {
    var isIconDisplayed = false
    var displayedIcon: PointerIcon? = null

    fun displayIcon() {
        displayedIcon = icon
        isIconDisplayed = true
    }
}
