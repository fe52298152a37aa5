/*
 * Turns values from a flow into UI state, with kind choosing the behavior and four untyped slots
 * supplying the objects. Kind 0 takes Booleans and starts or ends a text input session for the
 * target in first, using the text state in third. Kind 1 counts press, focus and hover
 * interactions in three counters and pushes the resulting booleans to the indication node in
 * fourth, redrawing only on change. Other kinds hand interactions to collectInteraction, which
 * keeps start events in trackers and sets shared flags. Slots are cast on each call, so their
 * types must match the kind.
 */
package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.flow.FlowCollector

/**
 * Kind 0 and kind 1 choose branches in emit, and any other kind falls through to
 * collectInteraction.
 */
public class SyncFlowCollector(
    public val first: Any?,
    public val second: Any?,
    public val third: Any?,
    public val fourth: Any?,
    public val kind: Int
) : FlowCollector<Any?> {
    /**
     * first tracks presses, third tracks focus and fourth tracks hovers, while second holds the
     * flags; an end event removes its matching start event before the flag is recomputed.
     */
    public suspend fun collectInteraction(interaction: Interaction) {
        val thirdTracker: InteractionTracker = fourth as InteractionTracker
        val secondTracker: InteractionTracker = third as InteractionTracker
        val firstTracker: InteractionTracker = first as InteractionTracker
        val flags: InteractionFlags = second as InteractionFlags
        if (interaction is PressInteraction.Press) {
            firstTracker.add(interaction)
            flags.pressed = true
        } else if (interaction is PressInteraction.Release) {
            firstTracker.remove(interaction.press)
            // After remove(...), the flag follows whether firstTracker.latest is still non-null rather than
            // being cleared outright.
            flags.pressed = firstTracker.latest != null
        } else if (interaction is PressInteraction.Cancel) {
            firstTracker.remove(interaction.press)
            flags.pressed = firstTracker.latest != null
        } else if (interaction is FocusInteraction.Focus) {
            secondTracker.add(interaction)
            flags.focused = true
        } else if (interaction is FocusInteraction.Unfocus) {
            secondTracker.remove(interaction.focus)
            flags.focused = secondTracker.latest != null
        } else if (interaction is HoverInteraction.Enter) {
            thirdTracker.add(interaction)
            flags.hovered = true
        } else if (interaction is HoverInteraction.Exit) {
            thirdTracker.remove(interaction.enter)
            flags.hovered = thirdTracker.latest != null
        } else {
            // Other interactions only walk the flag entries, and a key of another type throws
            // ClassCastException.
            val entries = flags.entries.map.iterator()

            while (entries.hasNext()) {
                // Only the key's type is checked; nothing else is done per entry.
                (entries.next() as Map.Entry<*, *>).key as EntryKey
            }
        }
    }

    public override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // A non-Boolean value or a slot of the wrong type throws ClassCastException here.
                val enabled = value as Boolean
                val source = third as TextFieldState
                val target = first as TextInputTarget
                // A session starts only when the value is true and target.hasFocus() also holds; otherwise
                // the target's session ends.
                if (enabled && target.hasFocus()) {
                    startInputSession(second as TextInputService, target, source.value, fourth as ImeOptions, source.offsetMapping)
                } else {
                    endInputSession(target)
                }
            }
            1 -> {
                // Counters persist across emits, so Press, Press, Release leaves the press count
                // at 1 and pressed stays true.
                val event = value as Interaction
                val thirdCount = third as InteractionCount
                val secondCount = second as InteractionCount
                val firstCount = first as InteractionCount
                if (event is PressInteraction.Press) {
                    firstCount.count++
                } else if (event is PressInteraction.Release) {
                    // Both Release and Cancel end what Press started, so each of them decrements the same
                    // counter.
                    firstCount.count--
                } else if (event is PressInteraction.Cancel) {
                    firstCount.count--
                } else if (event is FocusInteraction.Focus) {
                    secondCount.count++
                } else if (event is FocusInteraction.Unfocus) {
                    secondCount.count--
                } else if (event is HoverInteraction.Enter) {
                    thirdCount.count++
                } else if (event is HoverInteraction.Exit) {
                    thirdCount.count--
                }
                // Any count above zero means active; an interaction of another type leaves the
                // counts unchanged but still reaches the comparison below.
                val firstActive = firstCount.count > 0
                val secondActive = secondCount.count > 0
                val thirdActive = thirdCount.count > 0
                val node = fourth as IndicationNode
                // Each state is written only when it differs, and changed lets several differences
                // share one redraw.
                var changed = false
                if (node.pressed != firstActive) {
                    node.pressed = firstActive
                    changed = true
                }
                if (node.focused != secondActive) {
                    node.focused = secondActive
                    changed = true
                }
                if (node.hovered != thirdActive) {
                    node.hovered = thirdActive
                    changed = true
                }
                if (changed) {
                    node.invalidateDraw()
                }
            }
            else -> collectInteraction(value as Interaction)
        }
    }
}
