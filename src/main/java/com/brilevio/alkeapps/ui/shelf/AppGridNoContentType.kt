package com.brilevio.alkeapps.ui.shelf

/** items(contentType = ...) 未指定時の既定値。常に null を返す。 */
internal object AppGridNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item shares the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
