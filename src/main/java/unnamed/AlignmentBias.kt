package unnamed

/**
 * Where the bubble stands inside the area it may move in, as two biases: 0 is the left/top edge,
 * 1 the right/bottom one.
 */
data class AlignmentBias(
    private val horizontal: Float,
    private val vertical: Float,
) {
    fun horizontalBias(): Float = horizontal

    fun verticalBias(): Float = vertical

    /** Moved by a drag of [dx], [dy] pixels over an area of [width] x [height] pixels; each bias stays in 0..1. */
    fun moveBy(dx: Float, dy: Float, width: Int, height: Int): AlignmentBias =
        AlignmentBias(move(horizontal, dx, width), move(vertical, dy, height))

    /** An area of no size leaves the bias where it is. */
    private fun move(bias: Float, pixels: Float, size: Int): Float =
        if (size > 0) (bias + pixels / size).coerceIn(0f, 1f) else bias
}
