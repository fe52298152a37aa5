package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

// The pieces SyncFlowCollector calls, with only the members it uses.

/** The interactions of one kind that have started and not ended; [latest] is the last of them. */
class InteractionTracker {
    private val active = mutableListOf<Interaction>()
    val latest: Interaction? get() = active.lastOrNull()
    fun add(interaction: Interaction) {
        active.add(interaction)
    }
    fun remove(interaction: Interaction) {
        active.remove(interaction)
    }
}

/** Hovered, focused and pressed flags; [entries] also holds the entries keyed by [EntryKey]. */
class InteractionFlags {
    var hovered = false
    var focused = false
    var pressed = false
    val entries = Entries()

    class Entries {
        val map = mutableMapOf<EntryKey, Any?>()
    }
}

class EntryKey

/** A text input service: startInput() opens a session for a value with its options and offset mapping. */
fun interface TextInputService {
    fun startInput(value: Any?, options: ImeOptions, mapping: Any?): Any
}

/** Input options. */
class ImeOptions

/** A text field's state: its [value] and its [offsetMapping]. */
class TextFieldState(val value: Any?, val offsetMapping: Any?)

/** A text field's input target: hasFocus() tells whether it has focus, [session] is its open session. */
class TextInputTarget(private val focused: () -> Boolean) {
    var session: Any? = null
    fun hasFocus(): Boolean = focused()
}

/** Opens an input session for [target]. */
fun startInputSession(service: TextInputService, target: TextInputTarget, value: Any?, options: ImeOptions, mapping: Any?) {
    target.session = service.startInput(value, options, mapping)
}

/** Ends [target]'s input session. */
fun endInputSession(target: TextInputTarget) {
    target.session = null
}

/** A counter. */
class InteractionCount {
    var count = 0
}

/** Indication node: shades its content while [pressed], [focused] or [hovered] is set. */
open class IndicationNode : Modifier.Node(), DrawModifierNode {
    var pressed = false
    var focused = false
    var hovered = false

    override fun ContentDrawScope.draw() {
        drawContent()
        if (pressed) drawRect(Color.Black.copy(alpha = 0.3f)) else if (focused || hovered) drawRect(Color.Black.copy(alpha = 0.1f))
    }
}
