package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.InstallFilter
import com.brilevio.alkeapps.data.SortOption
import com.brilevio.alkeapps.ui.CatalogStatus
import com.brilevio.alkeapps.ui.ShelfViewModel
import com.brilevio.alkeapps.ui.components.AlkeCard
import com.brilevio.alkeapps.ui.components.AlkeChip
import com.brilevio.alkeapps.ui.components.AppIcon
import com.brilevio.alkeapps.ui.components.EmptyState
import com.brilevio.alkeapps.ui.components.SearchField
import com.brilevio.alkeapps.ui.theme.AlkeSpacing
import com.brilevio.alkeapps.ui.theme.alkeColors

/** Sort glyph. */
private val sortIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Sort,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Refresh icon. */
private val refreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Refresh,
        contentDescription = "Refresh the catalog",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// ───────────────────────────── Screen ─────────────────────────────

@Composable
fun ShelfScreen(vm: ShelfViewModel) {
    // This list is read once per composition, so the result count, the empty check and the grid or
    // list all show the same list.
    val apps = vm.visibleApps
    // This flag is held with `remember`, not in the view model, so an open sort menu comes back
    // closed when the screen is recreated.
    var sortOpen by remember { mutableStateOf(false) }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The header counts the whole catalog, not the filtered list. With 40 apps and a
            // search that matches 3, it still says "40 apps".
            Header(
                appCount = vm.allApps.size,
                catalogStatus = vm.catalogStatus,
                grid = vm.grid,
                onToggleLayout = { vm.grid = !vm.grid },
                onRefresh = vm::refreshCatalog,
            )

            Spacer(Modifier.height(AlkeSpacing.md))

            SearchField(
                query = vm.query,
                onQueryChange = { vm.query = it },
                modifier = Modifier.padding(horizontal = AlkeSpacing.lg),
            )

            Spacer(Modifier.height(AlkeSpacing.md))

            CategoryRow(
                categories = vm.categories,
                selected = vm.category,
                onSelect = { vm.category = it },
            )

            Spacer(Modifier.height(AlkeSpacing.sm))

            // Both counts cover the whole catalog, not the current search or category. Whatever
            // `installedCount()` returns is also subtracted from `allApps.size` below.
            InstallFilterRow(
                filter = vm.installFilter,
                installedCount = vm.installedCount(),
                totalCount = vm.allApps.size,
                onSelect = { vm.installFilter = it },
            )

            // result meta + sort
            Row(
                Modifier.fillMaxWidth().padding(horizontal = AlkeSpacing.lg, vertical = AlkeSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only exactly one result is singular; zero reads "0 apps".
                Text(
                    if (apps.size == 1) "1 app" else "${apps.size} apps",
                    style = MaterialTheme.typography.labelMedium,
                    color = alkeColors.muted,
                )
                Spacer(Modifier.weight(1f))
                // The chip and the menu share this Box so the dropdown opens anchored to the chip.
                Box {
                    AlkeChip(
                        label = vm.sort.label,
                        selected = false,
                        onClick = { sortOpen = true },
                        leadingIcon = sortIcon,
                    )
                    DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                        // The menu lists options in their declared enum order, and a check mark
                        // shows the current one.
                        SortOption.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = { vm.sort = option; sortOpen = false },
                                trailingIcon = {
                                    if (option == vm.sort) {
                                        Icon(Icons.Filled.Check, null, Modifier.size(16.dp))
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // The same message appears whatever filter emptied the list, including the install
            // filter.
            if (apps.isEmpty()) {
                EmptyState(title = "Nothing matches that", body = "Try a different word, or clear the category filter.")
            } else if (vm.grid) {
                AppGrid(apps = apps, onOpen = vm::open, isInstalled = vm::isInstalled, hasUpdate = vm::hasUpdate)
            } else {
                AppList(apps = apps, onOpen = vm::open, isInstalled = vm::isInstalled, hasUpdate = vm::hasUpdate)
            }
        }
    }
}

@Composable
private fun Header(
    appCount: Int,
    catalogStatus: CatalogStatus,
    grid: Boolean,
    onToggleLayout: () -> Unit,
    onRefresh: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = AlkeSpacing.lg, top = AlkeSpacing.md, end = AlkeSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("AlkeApps", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
            // This `when` has no else branch, so it must cover every subtype of CatalogStatus;
            // adding a status means adding a label here.
            val catalogLabel = when (catalogStatus) {
                is CatalogStatus.Checking -> "$appCount apps · checking catalog.example…"
                is CatalogStatus.Live -> "$appCount apps · live catalog"
                is CatalogStatus.Offline -> "$appCount apps · offline copy"
            }
            Text(
                catalogLabel,
                style = MaterialTheme.typography.bodySmall,
                color = alkeColors.muted,
            )
        }
        Spacer(Modifier.weight(1f))
        // Retry appears only when offline, next to the refresh control rather than in place of it.
        if (catalogStatus is CatalogStatus.Offline) {
            AlkeChip(label = "Retry", selected = false, onClick = onRefresh)
            Spacer(Modifier.width(AlkeSpacing.xs))
        }
        // While checking, the spinner replaces the refresh button, so a refresh can't be started
        // again until the check ends. With 12dp padding on each side, the 16dp spinner takes 40dp
        // of width.
        if (catalogStatus is CatalogStatus.Checking) {
            CircularProgressIndicator(
                modifier = Modifier.padding(horizontal = 12.dp).size(16.dp),
                strokeWidth = 2.dp,
                color = alkeColors.muted,
            )
        } else {
            IconButton(onClick = onRefresh, content = refreshIcon)
        }
        IconButton(onClick = onToggleLayout) {
            // The icon shows the layout a tap switches to, not the current one.
            Icon(
                if (grid) Icons.Filled.ViewList else Icons.Filled.GridView,
                contentDescription = if (grid) "Switch to list" else "Switch to grid",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun CategoryRow(categories: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = AlkeSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(AlkeSpacing.sm),
    ) {
        item {
            // "All" stands for a null category, and it is the selected chip only when no category
            // is chosen.
            AlkeChip(label = "All", selected = selected == null, onClick = { onSelect(null) })
        }
        items(categories.size) { index ->
            CategoryRowItem(categories, selected, onSelect).Item(this, index)
        }
    }
}

@Composable
private fun InstallFilterRow(
    filter: InstallFilter,
    installedCount: Int,
    totalCount: Int,
    onSelect: (InstallFilter) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = AlkeSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(AlkeSpacing.sm),
    ) {
        items(InstallFilter.entries.size) { index ->
            InstallFilterItem(InstallFilter.entries, installedCount, totalCount, filter, onSelect).Item(this, index)
        }
    }
}

@Composable
private fun AppGrid(
    apps: List<AppEntry>,
    onOpen: (String) -> Unit,
    isInstalled: (AppEntry) -> Boolean,
    hasUpdate: (AppEntry) -> Boolean,
) {
    // Every column is at least 164dp wide; as many fit as the width allows, and they share any
    // extra space.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(164.dp),
        contentPadding = PaddingValues(
            start = AlkeSpacing.lg, top = AlkeSpacing.xs, end = AlkeSpacing.lg, bottom = AlkeSpacing.xl,
        ),
        verticalArrangement = Arrangement.spacedBy(AlkeSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AlkeSpacing.md),
    ) {
        // Each app's id is the item key, so ids must be unique within apps: lazy layouts reject a
        // repeated key. Keys also let a tile keep its state when a new sort moves it.
        items(apps.size, key = AppGridItemKey({ it.id }, apps)) { index ->
            AppGridItemContent(apps, isInstalled, hasUpdate, onOpen)(this, index)
        }
    }
}

@Composable
internal fun AppCard(entry: AppEntry, installed: Boolean, update: Boolean, onClick: () -> Unit) {
    AlkeCard(
        onClick = onClick,
        containerColor = if (installed) alkeColors.installedTint else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box {
                AppIcon(entry, 52.dp)
                if (installed) {
                    // The badge is nudged 3dp past the icon's bottom-right corner so it overhangs
                    // the icon edge.
                    Box(
                        Modifier.align(Alignment.BottomEnd)
                            .offset(x = 3.dp, y = 3.dp)
                            .size(18.dp)
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50))
                            .border(2.dp, alkeColors.installedTint, RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Check, "Installed", Modifier.size(10.dp), tint = MaterialTheme.colorScheme.onPrimary)
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // A pending update takes the category chip's place; the category shows only when there
            // is no update.
            if (update) AlkeChip("Update", selected = true)
            else AlkeChip(entry.category, selected = false)
        }
        Spacer(Modifier.height(AlkeSpacing.md))
        Text(
            entry.name,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // Always two lines, so every tile has the same height.
        Text(
            entry.tagline,
            style = MaterialTheme.typography.bodySmall,
            color = alkeColors.muted,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(AlkeSpacing.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry.sizeLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(6.dp))
            Box(Modifier.size(3.dp).background(alkeColors.cardBorder, RoundedCornerShape(50)))
            Spacer(Modifier.width(6.dp))
            // Only the version label is cut short; the size label and dot always keep their full
            // width.
            Text(
                entry.versionLabel,
                style = MaterialTheme.typography.labelMedium,
                color = alkeColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun AppList(
    apps: List<AppEntry>,
    onOpen: (String) -> Unit,
    isInstalled: (AppEntry) -> Boolean,
    hasUpdate: (AppEntry) -> Boolean,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = AlkeSpacing.xl)) {
        // Keyed by id like the grid, so the same rule applies: no two entries in apps may share an
        // id.
        items(apps.size, key = AppListItemKey({ it.id }, apps)) { index ->
            AppListItemContent(apps, isInstalled, { onOpen(it.id) }, hasUpdate)(index)
        }
    }
}
