/*
 * Maps a grid index to its entry's span by passing the unchanged span scope and the entry at that
 * index in items to span.
 */
package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.brilevio.alkeapps.data.AppEntry

internal class AppGridItemSpan(
    private val span: (LazyGridItemSpanScope, AppEntry) -> GridItemSpan,
    private val items: List<AppEntry>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
