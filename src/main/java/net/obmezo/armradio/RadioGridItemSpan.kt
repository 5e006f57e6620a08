/*
 * Adapts a span function that also takes the radio into the grid's span callback, fetching the
 * radio by index from the list.
 */
package net.obmezo.armradio

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class RadioGridItemSpan(
    private val span: (
        LazyGridItemSpanScope,
        Int,
        Radio,
    ) -> GridItemSpan,
    private val items: List<Radio>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
