package unnamed

import androidx.compose.foundation.pager.PagerState

suspend fun ScrollToNextJob(
    pagerState: PagerState,
    currentIndex: StateDelegate<Int>
) {
    // Example: current index 3 targets page 4, reached without animation.
    val targetIndex = currentIndex.value + 1
    pagerState.scrollToPage(targetIndex)
}
