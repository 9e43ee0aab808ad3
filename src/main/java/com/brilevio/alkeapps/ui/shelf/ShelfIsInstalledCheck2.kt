package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.ui.ShelfViewModel

/**
 * Asks viewModel.isInstalled on every call; no answer is cached here.
 */
internal class ShelfIsInstalledCheck2(private val viewModel: ShelfViewModel) : (AppEntry) -> Boolean {
    override fun invoke(entry: AppEntry): Boolean {
        return viewModel.isInstalled(entry)
    }
}
