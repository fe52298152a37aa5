package unnamed

/**
 * Only two values; no unspecified or square orientation exists.
 */
enum class Orientation {
    PORTRAIT,    // 竖屏
    LANDSCAPE    // 横屏
}
