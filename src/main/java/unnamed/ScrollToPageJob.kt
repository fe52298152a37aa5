/*
 * Moves the pager straight to the given page index without animating.
 */
package unnamed

import androidx.compose.foundation.pager.PagerState

suspend fun ScrollToPageJob(pagerState: PagerState, index: Int) {
    pagerState.scrollToPage(index)
}
