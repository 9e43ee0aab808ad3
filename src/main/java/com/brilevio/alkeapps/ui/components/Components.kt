package com.brilevio.alkeapps.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilevio.alkeapps.ui.theme.alkeColors

/** "Clear search" icon. */
private val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Clear search",
        modifier = Modifier.size(16.dp),
        tint = alkeColors.muted,
    )
}
