/*
 * Renders one grid cell by looking up the entry at the index, evaluating both predicates on it,
 * and passing their results with a remembered click action to AppCard.
 */
package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.alkeapps.data.AppEntry

/** LazyVerticalGrid の items の content ラムダ。 */
internal class AppGridItemContent(
    private val items: List<AppEntry>,
    private val isInstalled: (AppEntry) -> Boolean,
    private val hasUpdate: (AppEntry) -> Boolean,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val entry = items[index]
        val installed = isInstalled(entry)
        val updatable = hasUpdate(entry)
        // onOpen と entry が変わらない限りクリック処理を使い回す
        val onClick = remember(onOpen, entry) { AppGridOpenAction(onOpen, entry) }
        // The arguments are positional, so their order must follow AppCard's parameters.
        AppCard(
            entry,
            installed,
            updatable,
            onClick,
        )
    }
}
