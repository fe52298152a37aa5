/*
 * Hides the grid, then animates the pager to the chosen item.
 */
package unnamed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

suspend fun ShowGridScrollJob(
    pagerState: PagerState,
    index: Int,
    showGrid: MutableState<Boolean>,
    effectiveItems: MutableState<List<*>>
) {
    showGrid.value = false
    // Keeps the target inside the item range, so with 12 items, index 15 becomes 11.
    val clampedIndex = index.coerceIn(0, effectiveItems.value.size - 1)
    pagerState.animateScrollToPage(clampedIndex)
}
