/*
 * Looks up one package by name through PackageManager and reduces its info to a version pair. The
 * installed and update checks both build on that lookup.
 */
package com.brilevio.alkeapps.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * Asks the system about installed packages by explicit package name.
 */
class InstalledApps(private val context: Context) {

    data class Installed(val versionCode: Long, val versionName: String)

    /**
     * Any lookup failure, including a package that isn't installed, becomes null through
     * runCatching.
     */
    fun find(packageName: String): Installed? = runCatching {
        /**
         * API 33 and newer use the flags-object overload; older releases need the deprecated int
         * overload.
         */
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        }
        /**
         * versionName may be null, so it falls back to an empty string.
         */
        Installed(PackageInfoCompat.getLongVersionCode(info), info.versionName.orEmpty())
    }.getOrNull()

    fun isInstalled(packageName: String): Boolean = find(packageName) != null

    /** True when the catalog advertises a release this device doesn't have. */
    fun hasUpdate(entry: AppEntry): Boolean {
        val installed = find(entry.packageName) ?: return false
        // Only a strictly higher catalog versionCode counts, so 12 against installed 12 is no
        // update.
        return entry.versionCode > installed.versionCode
    }

}
