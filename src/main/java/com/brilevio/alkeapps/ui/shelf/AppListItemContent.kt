/*
 * Draws one row of an app list for a given index. It looks the entry up in the supplied list and
 * asks the injected predicates whether the entry is installed or has an update. It then lays out
 * the icon, name and tagline, size and status label, and a check mark when the entry is installed.
 * Tapping anywhere on the row passes the entry to onOpen through a remembered AppOpenClick.
 */
package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.ui.components.AppIcon
import com.brilevio.alkeapps.ui.theme.AlkeSpacing
import com.brilevio.alkeapps.ui.theme.alkeColors

/**
 * Holds the list and three callbacks so a row can be drawn from its index alone; isInstalled and
 * hasUpdate are called on every composition, and their answers are not cached here.
 */
internal class AppListItemContent(
    private val items: List<AppEntry>,
    private val isInstalled: (AppEntry) -> Boolean,
    private val onOpen: (AppEntry) -> Unit,
    private val hasUpdate: (AppEntry) -> Boolean,
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, or the list lookup throws; the row does no bounds check
        // of its own.
        val entry = items[index]
        val installed = isInstalled(entry)
        // Keyed on onOpen and entry, the same click object is reused across recompositions until
        // either one changes, so clickable gets a stable handler.
        val openClick = remember(onOpen, entry) { AppOpenClick(onOpen, entry) }
        // Installed rows get the installedTint background and others use the theme background, so
        // the tint alone marks installed apps in the list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (installed) alkeColors.installedTint
                    else MaterialTheme.colorScheme.background
                )
                .clickable(onClick = openClick)
                .padding(horizontal = AlkeSpacing.lg, vertical = AlkeSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(entry, 48.dp)
            Spacer(Modifier.width(AlkeSpacing.md))
            // Weight 1 makes the text column take the remaining width, which pushes the size and
            // status column to the end; long names and taglines are cut to one line with an
            // ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    text = entry.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = entry.tagline,
                    color = alkeColors.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(AlkeSpacing.sm))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = entry.sizeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // An available update takes precedence over the installed state in the status label.
                val status = if (hasUpdate(entry)) "Update" else if (installed) "Installed" else entry.category
                // The colour follows installed, not the label. An installed app with an update
                // reads Update in installedText colour, while an uninstalled app shows its
                // category in muted colour.
                Text(
                    text = status,
                    color = if (installed) alkeColors.installedText else alkeColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The check icon and its spacer appear only for installed entries, so other rows end
            // at the status column.
            if (installed) {
                Spacer(Modifier.width(AlkeSpacing.sm))
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Installed",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
