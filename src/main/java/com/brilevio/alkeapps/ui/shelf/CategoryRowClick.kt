/*
 * Builds a click handler that toggles one category on or off.
 */
package com.brilevio.alkeapps.ui.shelf

internal class CategoryRowClick(
    private val onSelect: (category: String?) -> Unit,
    private val selected: String?,
    private val category: String,
) : () -> Unit {
    /**
     * With "Games" selected, clicking "Games" again sends null and clears the choice; any other
     * category is sent as is.
     */
    override fun invoke() = onSelect(if (selected == category) null else category)
}
