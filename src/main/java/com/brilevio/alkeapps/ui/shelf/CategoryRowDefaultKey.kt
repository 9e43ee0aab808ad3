/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.brilevio.alkeapps.ui.shelf

internal object CategoryRowDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
