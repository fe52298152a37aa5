package unnamed

// The pieces PackedValueCollector calls.

/** A target size in pixels; [UNSPECIFIED] asks for the source's own size. */
data class TargetSize(val width: Dimension, val height: Dimension) {
    companion object {
        val UNSPECIFIED = TargetSize(UndefinedDimension, UndefinedDimension)
    }
}

sealed interface Dimension

data class PixelDimension(val px: Int) : Dimension

data object UndefinedDimension : Dimension

/**
 * Layout constraints packed in one Long as Compose packs them: bits 0-1 select the split, bit 2 on
 * the minimum width, height, then from bit 33 the maximum width and height, each stored plus one
 * (0 for unbounded).
 */
class PackedConstraints(val packedValue: Long) {
    private val format = (packedValue and 3L).toInt()
    private val shift = ((format and 2) shr 1) * 3 + ((format and 1) shl 1)
    private val widthField = ((packedValue shr 33).toInt() and ((1 shl (shift + 13)) - 1))
    private val heightField = (((1 shl (18 - shift)) - 1) and (packedValue shr (shift + 46)).toInt())
    val hasBoundedWidth: Boolean get() = widthField != 0
    val hasBoundedHeight: Boolean get() = heightField != 0
    val maxWidth: Int get() = if (hasBoundedWidth) widthField - 1 else Int.MAX_VALUE
    val maxHeight: Int get() = if (hasBoundedHeight) heightField - 1 else Int.MAX_VALUE
}
