/*
 * Holds one catalog app's metadata and derives display labels from it, with formatBytes turning
 * the byte count into the decimal size text that sizeLabel shows.
 */
package com.brilevio.alkeapps.data

import java.util.Locale

/** One app in the catalog. */
data class AppEntry(
    val id: String,
    val name: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val iconAsset: String,
    val category: String,
    val tagline: String,
    val features: List<String>,
    val screenshots: List<String>,
    val changelog: List<String>,
    val apkUrl: String,
    val minSdk: Int,
    val updated: String,
) {
    /**
     * An entry counts as published only when its download URL has some non-whitespace text.
     */
    val isPublished: Boolean get() = apkUrl.isNotBlank()

    val sizeLabel: String get() = formatBytes(sizeBytes)
    val versionLabel: String get() = "v$versionName"
    val updatedLabel: String get() = updated.ifBlank { "—" }
}

/** Human-readable decimal size; an em dash for sizes of zero or less. */
fun formatBytes(bytes: Long): String = when {
    bytes <= 0L -> "—"
    bytes >= 1_000_000_000L -> "%.1f GB".format(Locale.US, bytes / 1_000_000_000.0)
    // Units are decimal (1000, not 1024), and below 100 MB one decimal place is kept: 12_345_678
    // gives "12.3 MB" while 123_456_789 gives "123 MB". Locale.US keeps the dot as the decimal
    // separator.
    bytes >= 100_000_000L -> "%.0f MB".format(Locale.US, bytes / 1_000_000.0)
    bytes >= 1_000_000L -> "%.1f MB".format(Locale.US, bytes / 1_000_000.0)
    bytes >= 1_000L -> "%.0f KB".format(Locale.US, bytes / 1_000.0)
    else -> "$bytes B"
}
