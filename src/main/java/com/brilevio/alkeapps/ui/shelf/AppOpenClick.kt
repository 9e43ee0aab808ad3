/*
 * Wraps onOpen and one entry into a no-argument handler that opens that entry.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry

internal class AppOpenClick(
    private val onOpen: (AppEntry) -> Unit,
    private val entry: AppEntry,
) : () -> Unit {
    override fun invoke() = onOpen(entry)
}
