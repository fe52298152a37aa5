/*
 * Turns drag gestures on the bubble into position changes. Each drag event moves the transient
 * drag state, and the first event starts from the resting position. Ending a drag saves the last
 * position both in the shared saved state and in the PositionStore, then clears the drag state.
 * Cancelling only clears it, so the bubble goes back to its resting spot.
 */
package unnamed

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PositionDragHandler(
    private val dragPosition: MutableState<AlignmentBias?>,
    private val store: PositionStore,
    private val positionKey: String,
    private val savedPosition: MutableState<AlignmentBias?>,
    private val availableWidth: Int,
    private val availableHeight: Int,
    private val restingPosition: State<AlignmentBias>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                commitSavedPosition(
                    dragPosition,
                    store,
                    positionKey,
                    savedPosition,
                )
            },
            onDragCancel = {
                resetDragState(dragPosition)
            },
            onDrag = { change, dragAmount ->
                updateDragPosition(
                    availableWidth,
                    availableHeight,
                    dragPosition,
                    restingPosition,
                    change,
                    dragAmount,
                )
            },
        )
    }

    private fun commitSavedPosition(
        dragState: MutableState<AlignmentBias?>,
        positionStore: PositionStore,
        key: String,
        savedState: MutableState<AlignmentBias?>,
    ) {
        // Nothing is saved when no drag event arrived, because the drag state is then still null.
        readDragAlignment(dragState)?.let { alignment ->
            writeSavedPosition(savedState, alignment)
            positionStore.save(key, alignment)
        }
        // Cleared after saving, so placement reads the resting position again instead of the
        // finished drag.
        writeDragAlignment(dragState, null)
    }

    private fun resetDragState(dragState: MutableState<AlignmentBias?>) {
        writeDragAlignment(dragState, null)
    }

    private fun updateDragPosition(
        width: Int,
        height: Int,
        dragState: MutableState<AlignmentBias?>,
        restingState: State<AlignmentBias>,
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        // Marks the event as handled, so other pointer handlers on the bubble, such as its click,
        // see it as consumed.
        change.consume()
        val x = dragAmount.x
        val y = dragAmount.y
        // The first event of a drag starts from the resting position; each later event builds on
        // the previous drag result.
        val current = readDragAlignment(dragState) ?: readRestingPosition(restingState)
        writeDragAlignment(dragState, current.moveBy(x, y, width, height))
    }
}
