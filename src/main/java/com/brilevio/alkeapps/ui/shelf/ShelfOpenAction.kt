/*
 * Function object that passes an id to the view model's open method.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.ui.ShelfViewModel

internal class ShelfOpenAction(private val viewModel: ShelfViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.open(id)
    }
}
