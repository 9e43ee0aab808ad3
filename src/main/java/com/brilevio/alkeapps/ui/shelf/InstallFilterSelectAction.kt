/*
 * Click handler that selects its filter, or falls back to All when that filter is already
 * selected; tapping All again keeps All.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.InstallFilter

internal class InstallFilterSelectAction(
    private val onSelect: (InstallFilter) -> Unit,
    private val selected: InstallFilter,
    private val filter: InstallFilter,
) : () -> Unit {
    override fun invoke() {
        onSelect(if (selected == filter && filter != InstallFilter.All) InstallFilter.All else filter)
    }
}
