/*
 * Turns a list index into the content type of its item.
 */
package com.brilevio.alkeapps.ui.shelf

internal class InstallFilterContentTypeMapper(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
