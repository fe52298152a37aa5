package unnamed

/** A screen size and device pixel ratio offered for spoofing. */
data class SpoofScreenOption(
    val width: Int,
    val height: Int,
    val dpr: Float
) {
    /**
     * For example, "1080 × 2400"; dpr is not part of the string.
     */
    val toResolutionString get() = "${width} × ${height}"
}
