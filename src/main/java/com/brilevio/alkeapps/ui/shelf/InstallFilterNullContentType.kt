/*
 * Returns null as the content type for any item passed in.
 */
package com.brilevio.alkeapps.ui.shelf

internal object InstallFilterNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
