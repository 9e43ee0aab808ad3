/*
 * Maps an index to its entry's key by applying key to the entry at that index in items.
 */
package com.brilevio.alkeapps.ui.shelf

import com.brilevio.alkeapps.data.AppEntry

/** items(key = ...) の key をインデックス位置のエントリに適用する。 */
internal class AppGridItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
