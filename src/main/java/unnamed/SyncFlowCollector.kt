package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

/**
 * The four slots are read as different types depending on kind; emit casts them for kind 0 and 1,
 * and every other kind passes the value to collectInteraction.
 */
public class SyncFlowCollector(
    public val first: Any?,
    public val second: Any?,
    public val third: Any?,
    public val fourth: Any?,
    public val kind: Int
) : FlowCollector<Any?> {
    public suspend fun collectInteraction(interaction: Interaction) {
        // The slots map out of order: fourth feeds thirdTracker, third feeds secondTracker, first
        // feeds firstTracker, and second holds the flags.
        val thirdTracker: k3 = fourth as k3
        val secondTracker: k3 = third as k3
        val firstTracker: k3 = first as k3
        val flags: f33 = second as f33
        if (interaction is PressInteraction.Press) {
            firstTracker.a(interaction)
            flags.c(true)
        } else if (interaction is PressInteraction.Release) {
            firstTracker.e(interaction.press)
            // After e(...), the flag follows whether firstTracker.e is still non-null rather than
            // being cleared outright.
            flags.c(firstTracker.e != null)
        } else if (interaction is PressInteraction.Cancel) {
            firstTracker.e(interaction.press)
            flags.c(firstTracker.e != null)
        } else if (interaction is FocusInteraction.Focus) {
            secondTracker.a(interaction)
            flags.b(true)
        } else if (interaction is FocusInteraction.Unfocus) {
            secondTracker.e(interaction.focus)
            flags.b(secondTracker.e != null)
        } else if (interaction is HoverInteraction.Enter) {
            thirdTracker.a(interaction)
            flags.a(true)
        } else if (interaction is HoverInteraction.Exit) {
            thirdTracker.e(interaction.enter)
            flags.a(thirdTracker.e != null)
        } else {
            val entries = flags.b.v.iterator()

            while (entries.hasNext()) {
                // Only the key's type is checked; nothing else is done per entry.
                (entries.next() as Map.Entry<*, *>).key as ux
            }
        }
    }

    public override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val enabled = value as Boolean
                val source = third as ez4
                val target = first as bg2
                // Q runs only when the value is true and target.b() also holds; otherwise r resets
                // the target.
                if (enabled && target.b()) {
                    rb0.Q(second as vz4, target, source.n(), fourth as t02, source.b)
                } else {
                    rb0.r(target)
                }
            }
            1 -> {
                val event = value as Interaction
                val thirdCount = third as hy3
                val secondCount = second as hy3
                val firstCount = first as hy3
                if (event is PressInteraction.Press) {
                    firstCount.e++
                } else if (event is PressInteraction.Release) {
                    // Both cp3 and ap3 end what bp3 started, so each of them decrements the same
                    // counter.
                    firstCount.e--
                } else if (event is PressInteraction.Cancel) {
                    firstCount.e--
                } else if (event is FocusInteraction.Focus) {
                    secondCount.e++
                } else if (event is FocusInteraction.Unfocus) {
                    secondCount.e--
                } else if (event is HoverInteraction.Enter) {
                    thirdCount.e++
                } else if (event is HoverInteraction.Exit) {
                    thirdCount.e--
                }
                // A flag stays active while its count is above zero, so overlapping starts keep it
                // true until all have ended; a count pushed below zero also reads inactive.
                val firstActive = firstCount.e > 0
                val secondActive = secondCount.e > 0
                val thirdActive = thirdCount.e > 0
                val node = fourth as kq0
                var changed = false
                if (node.J != firstActive) {
                    node.J = firstActive
                    changed = true
                }
                if (node.K != secondActive) {
                    node.K = secondActive
                    changed = true
                }
                if (node.L != thirdActive) {
                    node.L = thirdActive
                    changed = true
                }
                if (changed) {
                    u90.I(node)
                }
            }
            else -> collectInteraction(value as Interaction)
        }
    }
}
