package com.brilevio.alkeapps.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.InstallState
import com.brilevio.alkeapps.data.InstalledApps
import com.brilevio.alkeapps.ui.components.AppIcon
import com.brilevio.alkeapps.ui.components.assetImage
import com.brilevio.alkeapps.ui.theme.AlkeShapes
import com.brilevio.alkeapps.ui.theme.AlkeSpacing
import com.brilevio.alkeapps.ui.theme.alkeColors

/** Back icon. */
private val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back to the shelf",
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/** Content of the remove OutlinedButton. */
private val removeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(AlkeSpacing.xs))
    Text("Remove")
}

/**
 * One app's page: what the catalog says of it, the version on this device and the one action that
 * its install state allows. The back icon and the system Back both call [onBack].
 */
@Composable
fun AppDetailScreen(
    entry: AppEntry,
    state: InstallState,
    installedPackage: InstalledApps.Installed?,
    onInstall: () -> Unit,
    onGrantPermission: () -> Unit,
    onOpen: () -> Unit,
    onUninstall: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            IconButton(onClick = onBack, modifier = Modifier.padding(AlkeSpacing.xs), content = backIcon)
            Row(
                Modifier.padding(horizontal = AlkeSpacing.lg).fillMaxWidth()
                    .clip(RoundedCornerShape(AlkeShapes.card))
                    .background(Brush.linearGradient(listOf(alkeColors.heroStart, alkeColors.heroEnd)))
                    .padding(AlkeSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(entry, 72.dp)
                Spacer(Modifier.width(AlkeSpacing.lg))
                Column {
                    Text(entry.name, style = MaterialTheme.typography.headlineSmall, color = Color.White)
                    Text(entry.tagline, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
                }
            }
            Column(Modifier.padding(AlkeSpacing.lg), verticalArrangement = Arrangement.spacedBy(AlkeSpacing.md)) {
                Actions(entry, state, installedPackage, onInstall, onGrantPermission, onOpen, onUninstall)
                Fact("Version", entry.versionLabel)
                Fact("Size", entry.sizeLabel)
                Fact("Updated", entry.updatedLabel)
                Fact("Category", entry.category)
                Fact("Requires", "Android API ${entry.minSdk} or newer")
                Fact("On this device", installedPackage?.let { "v${it.versionName}" } ?: "Not installed")
                Section("Features", entry.features)
                Section("What's new", entry.changelog)
                if (entry.screenshots.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AlkeSpacing.sm)) {
                        entry.screenshots.forEach { path ->
                            assetImage(path)?.let {
                                Image(it, "Screenshot", Modifier.height(200.dp).clip(RoundedCornerShape(AlkeShapes.iconSmall)))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Actions(
    entry: AppEntry,
    state: InstallState,
    installed: InstalledApps.Installed?,
    onInstall: () -> Unit,
    onGrantPermission: () -> Unit,
    onOpen: () -> Unit,
    onUninstall: () -> Unit,
) {
    when (state) {
        is InstallState.Downloading -> Progress("Downloading… ${(state.fraction * 100).toInt()}%", state.fraction)
        InstallState.Verifying -> Progress("Verifying", null)
        InstallState.Installing -> Progress("Installing", null)
        InstallState.AwaitingConfirmation -> Progress("Waiting for confirmation", null)
        InstallState.Uninstalling -> Progress("Uninstalling", null)
        InstallState.NeedsPermission -> {
            Text("Allow AlkeApps to install apps to go on.", color = MaterialTheme.colorScheme.onBackground)
            Button(onClick = onGrantPermission) { Text("Allow") }
        }
        else -> {
            if (state is InstallState.Failed) Text(state.message, color = MaterialTheme.colorScheme.error)
            if (state is InstallState.Installed) Text("Installed", color = alkeColors.installedText)
            val update = installed != null && installed.versionCode < entry.versionCode
            Row(horizontalArrangement = Arrangement.spacedBy(AlkeSpacing.sm)) {
                if (entry.isPublished && (installed == null || update)) {
                    Button(onClick = onInstall) {
                        Text(if (state is InstallState.Failed) "Retry" else if (update) "Update" else "Install")
                    }
                }
                if (installed != null) {
                    FilledTonalButton(onClick = onOpen) { Text("Open") }
                    OutlinedButton(onClick = onUninstall, content = removeButtonContent)
                }
            }
            if (!entry.isPublished && installed == null) Text("Not published yet", color = alkeColors.muted)
        }
    }
}

@Composable
private fun Progress(label: String, fraction: Float?) {
    Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onBackground)
    if (fraction != null) LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
    else LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
private fun Fact(label: String, value: String) {
    Row {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = alkeColors.muted)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
    }
}

@Composable
private fun Section(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
    lines.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground) }
}
