package unnamed

import androidx.compose.ui.geometry.Size
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

/**
 * Turns incoming packed sizes (mode 0) or packed constraints (any other mode) into
 * [TargetSize] values for [collector]; inputs that yield no size are dropped.
 */
class PackedValueCollector(
    val collector: FlowCollector<TargetSize>,
    val mode: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val target: TargetSize? = when (mode) {
            0 -> {
                // A value that is not a PackedSize throws here in mode 0.
                val size = value as Size
                if (size.packedValue == Size.Unspecified.packedValue) {
                    // both halves hold NaN: the size is unspecified
                    TargetSize.UNSPECIFIED
                } else if (size.width >= 0.5 && size.height >= 0.5) {
                    val width: Dimension =
                        if (size.width.isFinite()) PixelDimension(size.width.roundToInt()) else UndefinedDimension
                    val height: Dimension =
                        if (size.height.isFinite()) PixelDimension(size.height.roundToInt()) else UndefinedDimension
                    TargetSize(width, height)
                } else {
                    null
                }
            }
            else -> {
                val constraints = value as PackedConstraints
                val packed = constraints.packedValue
                // the two low bits select how the remaining bits are split between width and height
                val format = (packed and 3L).toInt()
                // Formats 0, 1, 2, 3 give shifts 0, 2, 3, 5, so width gets shift + 13 bits and
                // height 18 - shift; format 1 gives 15 and 16.
                val shift = ((format and 2) shr 1) * 3 + ((format and 1) shl 1)
                val widthBoundZero = (((packed shr 33).toInt() and ((1 shl (shift + 13)) - 1)) - 1) == 0
                val heightBoundZero = ((((1 shl (18 - shift)) - 1) and (packed shr (shift + 46)).toInt()) - 1) == 0
                // A width or height field equal to 1 yields no size.
                if (!widthBoundZero && !heightBoundZero) {
                    val width: Dimension =
                        if (constraints.hasBoundedWidth) PixelDimension(constraints.maxWidth) else UndefinedDimension
                    val height: Dimension =
                        if (constraints.hasBoundedHeight) PixelDimension(constraints.maxHeight) else UndefinedDimension
                    TargetSize(width, height)
                } else {
                    null
                }
            }
        }
        // Inputs that produced no size are never forwarded.
        if (target != null) collector.emit(target)
    }
}
