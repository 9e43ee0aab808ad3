/*
 * Function object that calls the view model's refreshCatalog when invoked.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.ui.ShelfViewModel

internal class ShelfRefreshAction(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCatalog()
    }
}
