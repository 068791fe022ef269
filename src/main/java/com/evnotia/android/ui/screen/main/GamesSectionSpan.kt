package com.evnotia.android.ui.screen.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an index of [items] to the grid span of the item at that index. */
internal class GamesSectionSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the caller's scope through unchanged, so span can read maxLineSpan; e.g. returning
     * GridItemSpan(maxLineSpan) fills a whole row.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
