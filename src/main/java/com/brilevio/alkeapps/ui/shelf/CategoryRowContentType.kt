/*
 * Maps an index to the content type of the category at that position in items; the result may be
 * null.
 */
package com.brilevio.alkeapps.ui.shelf

internal class CategoryRowContentType(
    private val contentType: (category: String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
