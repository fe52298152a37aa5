package unnamed

/**
 * 根据首次延迟计算启动延迟序列（负值按 0 处理）；
 * settle 为真时，在首次之后再追加 +350ms 与 +1200ms 两次。
 */
fun computeDelays(firstDelayMs: Long, settle: Boolean): LongArray {
    // Negative input clamps to zero, so -100 with settle gives [0, 350, 1200].
    val d0 = if (firstDelayMs < 0) 0L else firstDelayMs
    return if (settle) {
        longArrayOf(d0, d0 + 350L, d0 + 1200L)
    } else {
        longArrayOf(d0)
    }
}
