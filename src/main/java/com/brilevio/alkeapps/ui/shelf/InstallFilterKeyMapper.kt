/*
 * Turns a list index into the key of its item.
 */
package com.brilevio.alkeapps.ui.shelf

internal class InstallFilterKeyMapper(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
