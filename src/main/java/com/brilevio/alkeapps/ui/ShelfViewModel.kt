/*
 * Keeps the shelf screen's state in Compose state, so the UI recomposes as it changes. It starts
 * from the bundled catalog. Init then observes installer results, reads which catalog packages are
 * installed and launches a remote refresh. That refresh merges entries and re-reads installs.
 * Install and uninstall re-read installed versions after the installer call returns.
 */
package com.brilevio.alkeapps.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.alkeapps.BuildConfig
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.CatalogQuery
import com.brilevio.alkeapps.data.CatalogRepository
import com.brilevio.alkeapps.data.InstallFilter
import com.brilevio.alkeapps.data.InstalledApps
import com.brilevio.alkeapps.data.SortOption
import com.brilevio.alkeapps.install.AppInstaller
import kotlinx.coroutines.launch

class ShelfViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CatalogRepository(application)
    val installer = AppInstaller(application)

    /**
     * Starts with the bundled entries, so the list is usable before or without the network.
     */
    var allApps: List<AppEntry> by mutableStateOf(repository.bundled())
        private set
    var catalogStatus: CatalogStatus by mutableStateOf(CatalogStatus.Checking)
        private set

    // Search/sort/filter state (single sort option, single category,
    // install-state filter).
    var query: String by mutableStateOf("")
    var sort: SortOption by mutableStateOf(SortOption.NAME_ASC)
    var category: String? by mutableStateOf(null)
    var installFilter: InstallFilter by mutableStateOf(InstallFilter.All)

    var grid: Boolean by mutableStateOf(true)

    val categories: List<String> get() = CatalogQuery.categories(allApps)
    /**
     * Recomputed on every read instead of stored. Because it reads Compose state, a composable
     * using it recomposes when query, category, sort, filter or installs change.
     */
    val visibleApps: List<AppEntry>
        get() = CatalogQuery.visible(
            apps = allApps,
            query = query,
            category = category,
            sort = sort,
            installFilter = installFilter,
            installedPackages = installedPackages.keys,
        )

    var selectedId: String? by mutableStateOf(null)
        private set
    fun selected(): AppEntry? = allApps.firstOrNull { it.id == selectedId }

    /**
     * Maps package name to installed versionCode, for packages appearing in allApps only.
     */
    var installedPackages: Map<String, Long> by mutableStateOf(emptyMap())
        private set

    /** Installed metadata for whatever's currently selected. */
    var installedForSelected: InstalledApps.Installed? by mutableStateOf(null)
        private set

    init {
        installer.observeResults(viewModelScope)
        refreshInstalled()
        refreshCatalog()
    }

    fun isInstalled(entry: AppEntry): Boolean = installedPackages.containsKey(entry.packageName)
    /**
     * A missing package maps to Long.MAX_VALUE, so an uninstalled app never reports an update.
     * Installed 3 against catalog 5 gives true.
     */
    fun hasUpdate(entry: AppEntry): Boolean =
        (installedPackages[entry.packageName] ?: Long.MAX_VALUE) < entry.versionCode

    fun installedCount(): Int = allApps.count { isInstalled(it) }

    /**
     * Only looks at catalog entries, so refreshCatalog calls it again after a merge.
     */
    fun refreshInstalled() {
        // The map is rebuilt whole and assigned once, so observers see one change rather than one
        // per entry.
        installedPackages = buildMap {
            allApps.forEach { entry ->
                val info = installer.installedOf(entry)
                if (info != null) put(entry.packageName, info.versionCode)
            }
        }
        refreshInstalledSelection()
    }

    fun open(id: String) {
        selectedId = id
        // Looks the entry up by the new id. An unknown id leaves installedForSelected null.
        installedForSelected = allApps.firstOrNull { it.id == id }?.let { installer.installedOf(it) }
    }

    fun close() {
        selectedId = null
        installedForSelected = null
    }

    fun refreshCatalog() {
        // Status returns to Checking on each call. On failure allApps keeps its previous contents.
        // On success, Live counts the remote entries, not the merged list.
        viewModelScope.launch {
            catalogStatus = CatalogStatus.Checking
            // The catalog server; the system property catalog.base points it elsewhere.
            repository.refresh(System.getProperty("catalog.base", BuildConfig.CATALOG_BASE)).fold(
                onSuccess = { remote ->
                    allApps = repository.merge(allApps, remote)
                    refreshInstalled()
                    catalogStatus = CatalogStatus.Live(count = remote.size)
                },
                onFailure = { e ->
                    catalogStatus = CatalogStatus.Offline(e.message ?: "No connection")
                },
            )
        }
    }

    fun install(entry: AppEntry) {
        viewModelScope.launch {
            // Installed versions are re-read only after install returns, in the same coroutine.
            installer.install(entry)
            refreshInstalled()
        }
    }

    fun uninstall(entry: AppEntry) {
        viewModelScope.launch {
            installer.uninstall(entry)
            refreshInstalled()
        }
    }

    /**
     * This overload of open launches the installed app instead of selecting the entry.
     */
    fun open(entry: AppEntry) {
        installer.openApp(entry)
    }

    /** Re-reads installed metadata for the selected entry. */
    fun refreshInstalledSelection() {
        // Null when nothing is selected or the selected id is no longer in allApps.
        installedForSelected = selected()?.let { installer.installedOf(it) }
    }
}
