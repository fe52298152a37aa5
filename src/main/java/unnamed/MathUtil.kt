package unnamed

object MathUtil {
    /** [value] kept inside [min]..[max]. */
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
