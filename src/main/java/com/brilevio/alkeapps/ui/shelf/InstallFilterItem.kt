/*
 * Draws one install-filter chip in a lazy row, picked by index, labelled by filter kind with
 * counts, and shown as selected when it equals the current filter.
 */
package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.alkeapps.data.InstallFilter
import com.brilevio.alkeapps.ui.components.AlkeChip

internal class InstallFilterItem(private val items: List<InstallFilter>, private val installedCount: Int, private val total: Int, private val selected: InstallFilter, private val onSelect: (InstallFilter) -> Unit) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        AlkeChip(
            when (filter) {
                InstallFilter.All -> "Every app"
                InstallFilter.Installed -> "Installed $installedCount"
                // The not-installed count is derived, so total 10 with installedCount 4 gives "Not
                // installed 6".
                InstallFilter.NotInstalled -> "Not installed ${total - installedCount}"
            },
            selected = selected == filter,
            onClick = remember(onSelect, selected, filter) { InstallFilterSelectAction(onSelect, selected, filter) },
        )
    }
}
