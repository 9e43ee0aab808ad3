/*
 * Six sort orderings, each paired with a label string describing it.
 */
package com.brilevio.alkeapps.data

enum class SortOption(val label: String) {
    NAME_ASC("Name A–Z"),
    NAME_DESC("Name Z–A"),
    UPDATED_DESC("Recently updated"),
    SIZE_ASC("Smallest first"),
    SIZE_DESC("Largest first"),
    CATEGORY("By category");
}
