package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.ui.ShelfViewModel

/**
 * Asks viewModel.hasUpdate on every call; no answer is cached here.
 */
internal class ShelfHasUpdateCheck2(private val viewModel: ShelfViewModel) : (AppEntry) -> Boolean {
    override fun invoke(entry: AppEntry): Boolean {
        return viewModel.hasUpdate(entry)
    }
}
