/*
 * Models an app's install lifecycle as a closed set of states; only Downloading, Installed and
 * Failed carry data, the rest are plain markers.
 */
package com.brilevio.alkeapps.data

sealed interface InstallState {
    data object Idle : InstallState
    data class Downloading(val bytes: Long, val total: Long) : InstallState {
        /**
         * Example: 512 of 2048 bytes gives 0.25; a zero or negative total gives 0, and a byte
         * count past total is clamped to 1.
         */
        val fraction: Float get() = if (total <= 0) 0f else (bytes.toFloat() / total).coerceIn(0f, 1f)
    }
    data object Verifying : InstallState
    data object Installing : InstallState
    data object AwaitingConfirmation : InstallState
    data object NeedsPermission : InstallState
    data object Uninstalling : InstallState
    data class Installed(val versionCode: Long, val versionName: String) : InstallState
    data class Failed(val message: String) : InstallState
}
