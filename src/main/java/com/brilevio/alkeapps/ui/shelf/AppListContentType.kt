/*
 * Turns a per-entry contentType function into an index-based one by reading the entry at that
 * index in items, so the index must be within items.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry

/** items(contentType = ...) の contentType をインデックス位置のエントリに適用する。 */
internal class AppListContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
