package com.brilevio.alkeapps.data

/**
 * Pure filtering + scoring: given the same catalog, query and category, the result order
 * never changes.
 */
object CatalogQuery {

    /**
     * The apps to show for the current search + category + sort, best matches first.
     *
     * - [query] is matched case-insensitively against name (ranked highest), category,
     *   tagline and features (name prefix > name contains > other fields).
     * - A blank query keeps the full catalog in a stable [SortOption] order.
     * - [category] = null means "All".
     * - [installFilter] additionally shows only installed / only not-installed apps
     *   ([installedPackages] supplies facts about this device).
     */
    fun visible(
        apps: List<AppEntry>,
        query: String,
        category: String?,
        sort: SortOption,
        installFilter: InstallFilter = InstallFilter.All,
        installedPackages: Set<String> = emptySet()
    ): List<AppEntry> {
        // Trimming makes a whitespace-only query count as blank.
        val q = query.trim().lowercase()
        return apps
            .asSequence()
            .filter { category == null || it.category == category }
            .filter {
                when (installFilter) {
                    InstallFilter.All -> true
                    InstallFilter.Installed -> it.packageName in installedPackages
                    InstallFilter.NotInstalled -> it.packageName !in installedPackages
                }
            }
            .mapNotNull { app -> score(app, q)?.let { app to it } }
            .toList()
            .let { scored ->
                val tiebreak: Comparator<Pair<AppEntry, Int>> = when (sort) {
                    SortOption.NAME_ASC ->
                        compareBy { it.first.name.lowercase() }
                    SortOption.NAME_DESC ->
                        compareByDescending { it.first.name.lowercase() }
                    SortOption.UPDATED_DESC ->
                        compareByDescending<Pair<AppEntry, Int>> { it.first.updated }
                            .thenBy { it.first.name.lowercase() }
                    SortOption.SIZE_ASC ->
                        compareBy<Pair<AppEntry, Int>> { it.first.sizeBytes }
                            .thenBy { it.first.name.lowercase() }
                    SortOption.SIZE_DESC ->
                        compareByDescending<Pair<AppEntry, Int>> { it.first.sizeBytes }
                            .thenBy { it.first.name.lowercase() }
                    SortOption.CATEGORY ->
                        compareBy<Pair<AppEntry, Int>> { categoryRank(it.first.category) }
                            .thenBy { it.first.name.lowercase() }
                }
                val ordered =
                    if (q.isEmpty()) scored.sortedWith(tiebreak)
                    else scored.sortedWith(compareBy<Pair<AppEntry, Int>> { it.second }.then(tiebreak))
                ordered.map { it.first }
            }
    }

    /** Categories present in [apps], in taxonomy order. */
    fun categories(apps: List<AppEntry>): List<String> =
        apps.map { it.category }.distinct().sortedBy { categoryRank(it) }

    /** Lower score = better match; null = no match. */
    private fun score(app: AppEntry, q: String): Int? {
        // A blank query scores every app 0, so nothing is dropped and the tiebreak alone decides
        // order.
        if (q.isEmpty()) return 0
        val name = app.name.lowercase()
        return when {
            // Checks run in priority order and the first match wins. For query "cal", "Calendar"
            // scores 0 and "Pocket Calc" scores 1.
            name.startsWith(q) -> 0
            name.contains(q) -> 1
            app.category.lowercase().contains(q) -> 2
            app.tagline.lowercase().contains(q) -> 3
            app.features.any { it.lowercase().contains(q) } -> 4
            else -> null
        }
    }
}

/** Stable category ordering used by the filter chips. Unknown categories share the last rank. */
val CATEGORY_ORDER: List<String> = listOf(
    "Bible", "Simple", "Media", "AI", "Tools", "Games", "Health", "Finance", "Life", "Other"
)

/**
 * Unknown categories share the last index with "Other" (9), so "Foo" and "Other" sort together and
 * fall back to name order.
 */
fun categoryRank(category: String): Int =
    CATEGORY_ORDER.indexOf(category).let { if (it < 0) CATEGORY_ORDER.lastIndex else it }
