package com.brilevio.alkeapps.ui.shelf

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
