/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.brilevio.alkeapps.ui.shelf

internal object CategoryRowDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
