/*
 * Draws one category chip in a lazy row, picked by index, shown as selected when it equals the
 * current selection, with a remembered click handler.
 */
package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.alkeapps.ui.components.AlkeChip

internal class CategoryRowItem(private val items: List<String>, private val selected: String?, private val onSelect: (String?) -> Unit) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must lie within items; a null selection leaves every chip unselected.
        val category = items[index]
        AlkeChip(
            category,
            selected = selected == category,
            onClick = remember(onSelect, selected, category) { CategoryRowClick(onSelect, selected, category) },
        )
    }
}
