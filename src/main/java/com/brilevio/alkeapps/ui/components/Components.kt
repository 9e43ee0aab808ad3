package com.brilevio.alkeapps.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.ui.theme.AlkeShapes
import com.brilevio.alkeapps.ui.theme.AlkeSpacing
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

/** A tappable tile with the card border; [content] is laid out in a padded column. */
@Composable
fun AlkeCard(onClick: () -> Unit, containerColor: Color, content: @Composable ColumnScope.() -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, alkeColors.cardBorder),
    ) {
        Column(Modifier.padding(AlkeSpacing.md), content = content)
    }
}

/** A pill label; with [onClick] it is a selectable chip, without it only a tag. */
@Composable
fun AlkeChip(
    label: String,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(AlkeShapes.pill)
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainer
    val contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val border = BorderStroke(1.dp, if (selected) color else alkeColors.cardBorder)
    val body: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = AlkeSpacing.md, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(Modifier.width(AlkeSpacing.xs))
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
    if (onClick == null) {
        Surface(shape = shape, color = color, contentColor = contentColor, border = border, content = body)
    } else {
        Surface(selected, onClick, shape = shape, color = color, contentColor = contentColor, border = border, content = body)
    }
}

/** The entry's icon from the APK's assets, or its initial on a plain tile where it has none. */
@Composable
fun AppIcon(entry: AppEntry, size: Dp) {
    val shape = RoundedCornerShape(if (size < 48.dp) AlkeShapes.iconSmall else AlkeShapes.icon)
    val image = assetImage(entry.iconAsset)
    if (image != null) {
        Image(image, contentDescription = null, modifier = Modifier.size(size).clip(shape))
    } else {
        Box(
            Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer, shape),
            contentAlignment = Alignment.Center,
        ) {
            Text(entry.name.take(1), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** A picture from the APK's assets; null when [path] is blank or can't be decoded. */
@Composable
internal fun assetImage(path: String): ImageBitmap? {
    val context = LocalContext.current
    return remember(path) {
        runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(AlkeSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(AlkeSpacing.xs))
        Text(body, style = MaterialTheme.typography.bodyMedium, color = alkeColors.muted, textAlign = TextAlign.Center)
    }
}

/** The search box; its clear button empties the query. */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text("Search apps") },
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }, content = clearSearchIcon) }
        },
        singleLine = true,
        shape = RoundedCornerShape(AlkeShapes.pill),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = alkeColors.searchField,
            unfocusedContainerColor = alkeColors.searchField,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
