/*
 * Draws a circular 44 dp floating button that can be dragged anywhere inside the safe drawing area
 * and remembers where it was left. bubbleLayout picks a default corner and loads any stored
 * position for a key that includes that corner. draggableBox then turns an AlignmentBias into a
 * pixel offset within the area left after the button's own size is subtracted. While a finger
 * moves, a transient drag state overrides the resting one; PositionDragHandler writes into these
 * states through the internal read and write helpers at the end of the file. The button shows the
 * label's text when it is non-blank, otherwise a grid icon built on first use.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun bubbleLayout(
    label: LabelSource?,
    alignment: String,
    store: PositionStore,
    key: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any value other than BOTTOM_START, in any letter case, falls back to the top-end corner.
    val isBottomStart = alignment.equals("BOTTOM_START", ignoreCase = true)
    // Each corner gets its own stored position, so switching alignment never reuses the other
    // corner's drag result.
    val positionKey = key + if (isBottomStart) "/bottomStart" else "/topEnd"

    // Offsets below are absolute, with left as 0, so start maps to 0 in left-to-right layouts and
    // to 1 in right-to-left ones.
    val horizontalStartBias = if (LocalLayoutDirection.current == LayoutDirection.Ltr) {
        0f
    } else {
        1f
    }
    // Example: in right-to-left, bottom-start becomes (1, 1), the bottom-right corner, and top-end
    // becomes (0, 0), the top-left corner.
    val defaultAlignment = if (isBottomStart) {
        AlignmentBias(horizontalStartBias, 1f)
    } else {
        AlignmentBias(1f - horizontalStartBias, 0f)
    }
    // Null until a position is stored for this key; it is reloaded whenever the store or key
    // changes.
    val savedAlignment = remember(store, positionKey) {
        mutableStateOf<AlignmentBias?>(store.load(positionKey))
    }
    // A stable State whose value follows the saved position or else the default, so the remembered
    // drag handler reads the current value without being rebuilt.
    val restingAlignment = rememberUpdatedState(savedAlignment.value ?: defaultAlignment)
    // Must match the 44 dp size given to draggableBox, because it is subtracted from the area the
    // bubble can move in.
    val handle = with(LocalDensity.current) { 44.dp.roundToPx() }
    val description = Strings.defaultLabel

    // Insets and padding keep the bubble clear of system bars, and top-left content alignment
    // makes the offset count from the padded area's top-left corner.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(12.dp),
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        draggableBox(
            handle,
            store,
            positionKey,
            onClick,
            restingAlignment,
            44f,
            savedAlignment,
            description,
            label,
            this,
        )
    }
}

/**
 * Places the bubble and wires up dragging; its position comes from the drag state while a drag
 * runs, otherwise from the resting state.
 */
@Composable
private fun draggableBox(
    sizePx: Int,
    store: PositionStore,
    positionKey: String,
    onClick: () -> Unit,
    restingPosition: State<AlignmentBias>,
    size: Float,
    savedPosition: MutableState<AlignmentBias?>,
    description: String,
    labelSource: LabelSource?,
    layoutScope: BoxWithConstraintsScope,
) {
    // The bubble's own size is taken off so that it stays fully inside the available area.
    val availableWidth = (layoutScope.constraints.maxWidth - sizePx).coerceAtLeast(0)
    // Example: with a 1000 px max height and a 132 px bubble, the height is 868, so a vertical
    // bias of 1 gives y = 868 and the bottom edge lands at 1000.
    val availableHeight = (layoutScope.constraints.maxHeight - sizePx).coerceAtLeast(0)
    // Keyed on the area, so a resize drops any unfinished drag instead of applying it against the
    // old size.
    val dragPosition = remember(store, positionKey, availableWidth, availableHeight) {
        mutableStateOf<AlignmentBias?>(null)
    }
    // Evaluated inside absoluteOffset's lambda, so the state reads happen when the bubble is
    // placed rather than during composition.
    val offset = { density: Density ->
        computeOffset(availableWidth, availableHeight, dragPosition, restingPosition, density)
    }
    // Rebuilt when any input changes, so the handler never holds stale sizes or states.
    val dragHandler = remember(
        dragPosition,
        savedPosition,
        store,
        positionKey,
        restingPosition,
        availableWidth,
        availableHeight,
    ) {
        PositionDragHandler(
            dragPosition = dragPosition,
            store = store,
            positionKey = positionKey,
            savedPosition = savedPosition,
            availableWidth = availableWidth,
            availableHeight = availableHeight,
            restingPosition = restingPosition,
        )
    }

    Surface(
        onClick = onClick,
        modifier = Modifier
            .absoluteOffset { offset(this) }
            .size(size.dp)
            .pointerInput(
                store,
                positionKey,
                availableWidth,
                availableHeight,
                block = dragHandler,
            )
            .semantics {
                // Gives screen readers the default label, since the icon inside has no description
                // of its own.
                contentDescription = description
            },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 6.dp,
    ) {
        gridViewIconContent(labelSource)
    }
}

@Composable
private fun gridViewIconContent(label: LabelSource?) {
    Box(contentAlignment = Alignment.Center) {
        // Null or blank text falls back to the icon, so the bubble always shows something.
        val text = label?.text()?.takeIf { it.isNotBlank() }
        if (text != null) {
            Text(
                text = text,
                fontSize = 20.sp,
            )
        } else {
            Icon(
                imageVector = gridViewIcon(),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Built once on first use and returned by every later call.
 */
private var cachedGridViewIcon: ImageVector? = null

private fun gridViewIcon(): ImageVector {
    cachedGridViewIcon?.let { return it }
    // Four 8-unit squares in a 24-unit viewport, at (3,3), (3,13), (13,3) and (13,13), each with a
    // 4-unit square cut out of its middle.
    val icon = ImageVector.Builder(
        name = "Outlined.GridView",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(
        fill = SolidColor(Color.Black),
    ) {
        moveTo(3f, 3f)
        verticalLineToRelative(8f)
        horizontalLineToRelative(8f)
        verticalLineTo(3f)
        horizontalLineTo(3f)
        close()

        // Each inner square is traced in the opposite direction to its outer square, so the
        // default non-zero fill leaves it as a hole.
        moveTo(9f, 9f)
        horizontalLineTo(5f)
        verticalLineTo(5f)
        horizontalLineToRelative(4f)
        verticalLineTo(9f)
        close()

        moveTo(3f, 13f)
        verticalLineToRelative(8f)
        horizontalLineToRelative(8f)
        verticalLineToRelative(-8f)
        horizontalLineTo(3f)
        close()

        moveTo(9f, 19f)
        horizontalLineTo(5f)
        verticalLineToRelative(-4f)
        horizontalLineToRelative(4f)
        verticalLineTo(19f)
        close()

        moveTo(13f, 3f)
        verticalLineToRelative(8f)
        horizontalLineToRelative(8f)
        verticalLineTo(3f)
        horizontalLineTo(13f)
        close()

        moveTo(19f, 9f)
        horizontalLineToRelative(-4f)
        verticalLineTo(5f)
        horizontalLineToRelative(4f)
        verticalLineTo(9f)
        close()

        moveTo(13f, 13f)
        verticalLineToRelative(8f)
        horizontalLineToRelative(8f)
        verticalLineToRelative(-8f)
        horizontalLineTo(13f)
        close()

        moveTo(19f, 19f)
        horizontalLineToRelative(-4f)
        verticalLineToRelative(-4f)
        horizontalLineToRelative(4f)
        verticalLineTo(19f)
        close()
    }.build()
    cachedGridViewIcon = icon
    return icon
}

private fun computeOffset(
    width: Int,
    height: Int,
    dragPosition: MutableState<AlignmentBias?>,
    restingPosition: State<AlignmentBias>,
    density: Density,
): IntOffset {
    return with(density) {
        // A running drag takes priority; otherwise the saved or default resting position is used.
        val position = readAlignment(dragPosition) ?: run {
            readRestingAlignment(restingPosition)
        }
        // Example: a horizontal bias of 0.5 on an 868 px width gives x = 434.
        IntOffset(
            x = (position.horizontalBias() * width).roundToInt(),
            y = (position.verticalBias() * height).roundToInt(),
        )
    }
}

private fun readAlignment(state: MutableState<AlignmentBias?>): AlignmentBias? {
    return state.value
}

private fun writeAlignmentState(state: MutableState<AlignmentBias?>, position: AlignmentBias?) {
    state.value = position
}

private fun writeSavedAlignment(state: MutableState<AlignmentBias?>, position: AlignmentBias?) {
    state.value = position
}

private fun readRestingAlignment(state: State<AlignmentBias>): AlignmentBias {
    return state.value
}

/**
 * These internal wrappers let PositionDragHandler read and write the bubble's states through the
 * same helpers that the offset calculation uses.
 */
internal fun readDragAlignment(state: MutableState<AlignmentBias?>): AlignmentBias? {
    return readAlignment(state)
}

internal fun writeDragAlignment(state: MutableState<AlignmentBias?>, position: AlignmentBias?) {
    writeAlignmentState(state, position)
}

internal fun writeSavedPosition(state: MutableState<AlignmentBias?>, position: AlignmentBias?) {
    writeSavedAlignment(state, position)
}

internal fun readRestingPosition(state: State<AlignmentBias>): AlignmentBias {
    return readRestingAlignment(state)
}
