/*
 * Suspending action that scrolls the given list state to the stored next index through
 * scrollToItemSmart.
 */
package net.obmezo.armradio

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToNextStation(
    private val listState: LazyListState,
    private val nextIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToItemSmart(listState, nextIndex)
    }
}
