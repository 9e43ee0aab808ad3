package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry

/** カードの onClick。entry の id を onOpen に渡す。 */
internal class AppListOpenAction(
    private val onOpen: (String) -> Unit,
    private val entry: AppEntry,
) : () -> Unit {
    /**
     * entry.id is read when clicked, not when the action is built.
     */
    override fun invoke() = onOpen(entry.id)
}
