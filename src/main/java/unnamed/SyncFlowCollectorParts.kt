package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw

// The pieces SyncFlowCollector calls, with only the members it uses.

/** The interactions of one kind that have started and not ended: a() adds, e() removes, [e] is the latest. */
class k3 {
    private val active = mutableListOf<Interaction>()
    val e: Interaction? get() = active.lastOrNull()
    fun a(interaction: Interaction) {
        active.add(interaction)
    }
    fun e(interaction: Interaction) {
        active.remove(interaction)
    }
}

/** Hovered (a), focused (b) and pressed (c) flags; [b] also holds the entries keyed by [ux]. */
class f33 {
    var hovered = false
    var focused = false
    var pressed = false
    val b = Entries()
    fun a(value: Boolean) {
        hovered = value
    }
    fun b(value: Boolean) {
        focused = value
    }
    fun c(value: Boolean) {
        pressed = value
    }

    class Entries {
        val v = mutableMapOf<ux, Any?>()
    }
}

class ux

/** A text input service: a() opens a session for a value with its options and offset mapping. */
fun interface vz4 {
    fun a(value: Any?, options: t02, mapping: Any?): Any
}

/** Input options. */
class t02

/** A text field's state: n() its value, [b] its offset mapping. */
class ez4(private val value: Any?, val b: Any?) {
    fun n(): Any? = value
}

/** A text field's input target: b() tells whether it has focus, [a] is its open session. */
class bg2(private val hasFocus: () -> Boolean) {
    var a: Any? = null
    fun b(): Boolean = hasFocus()
}

object rb0 {
    /** Opens an input session for [target]. */
    fun Q(service: vz4, target: bg2, value: Any?, options: t02, mapping: Any?) {
        target.a = service.a(value, options, mapping)
    }

    /** Ends [target]'s input session. */
    fun r(target: bg2) {
        target.a = null
    }
}

/** A counter. */
class hy3 {
    var e = 0
}

/** Indication node: pressed [J], focused [K], hovered [L]; shades its content while one is set. */
open class kq0 : Modifier.Node(), DrawModifierNode {
    var J = false
    var K = false
    var L = false

    fun redraw() = invalidateDraw()

    override fun ContentDrawScope.draw() {
        drawContent()
        if (J) drawRect(Color.Black.copy(alpha = 0.3f)) else if (K || L) drawRect(Color.Black.copy(alpha = 0.1f))
    }
}
