/*
 * Hosts the app's single Compose screen, which switches between the shelf list and one app's
 * detail view according to the view model's selected id. The view model's installer supplies each
 * app's install state and the permission intent. Returning from the permission screen refreshes
 * the installed selection and resumes a pending install.
 */
package com.brilevio.alkeapps

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.alkeapps.data.InstallState
import com.brilevio.alkeapps.ui.ShelfViewModel
import com.brilevio.alkeapps.ui.detail.AppDetailScreen
import com.brilevio.alkeapps.ui.shelf.ShelfScreen
import com.brilevio.alkeapps.ui.theme.AlkeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AlkeTheme {
                val vm: ShelfViewModel = viewModel()
                // Collected as Compose state so the detail screen redraws whenever any app's
                // install state changes; an app with no entry is shown as Idle.
                val states by vm.installer.states.collectAsState()
                val installPermissionLauncher =
                    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                        vm.refreshInstalledSelection()
                        vm.selected()?.let { app ->
                            if (vm.installer.canInstallPackages() && vm.installer.stateOf(app.id) is InstallState.NeedsPermission)
                                vm.install(app)
                        }
                    }
                Crossfade(vm.selectedId, label = "alke-apps-screen") { id ->
                    val app = id?.let { selectedId -> vm.allApps.firstOrNull { it.id == selectedId } }
                    if (app == null) ShelfScreen(vm) else AppDetailScreen(
                        entry = app,
                        state = states[app.id] ?: InstallState.Idle,
                        installedPackage = vm.installedForSelected,
                        onInstall = { vm.install(app) },
                        onGrantPermission = { installPermissionLauncher.launch(vm.installer.permissionIntent()) },
                        onOpen = { vm.open(app) },
                        onUninstall = { vm.uninstall(app) },
                        onBack = vm::close,
                    )
                }
            }
        }
    }
}
