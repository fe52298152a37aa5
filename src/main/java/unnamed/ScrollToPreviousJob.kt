/*
 * Jumps the pager, without animation, to the page before the one in currentIndex.
 */
package unnamed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

suspend fun ScrollToPreviousJob(
    pagerState: PagerState,
    currentIndex: State<Int>
) {
    // For example, current index 3 targets page 2.
    val targetIndex = currentIndex.value - 1
    pagerState.scrollToPage(targetIndex)
}
