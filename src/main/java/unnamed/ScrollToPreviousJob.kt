package unnamed

import androidx.compose.foundation.pager.PagerState

suspend fun ScrollToPreviousJob(
    pagerState: PagerState,
    currentIndex: StateDelegate<Int>
) {
    // Example: current index 3 targets page 2, reached without animation.
    val targetIndex = currentIndex.value - 1
    pagerState.scrollToPage(targetIndex)
}
