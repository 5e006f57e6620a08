/*
 * Suspending action that scrolls the given list state to the stored index through
 * scrollToItemSmart.
 */
package net.obmezo.armradio

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToPreviousStation(
    private val listState: LazyListState,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToItemSmart(listState, index)
    }
}
