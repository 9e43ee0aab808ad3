/*
 * Turns an index into a key by passing items[index] to the category key function.
 */
package com.brilevio.alkeapps.ui.shelf

internal class CategoryRowKey(
    private val key: (category: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
