package com.brilevio.alkeapps.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives package-installer status intents.
 *
 * - [PackageInstaller.STATUS_SUCCESS] → success.
 * - [PackageInstaller.STATUS_PENDING_USER_ACTION] → start the system's confirm screen.
 * - Anything else → failure with the supplied status message.
 *
 * The session id is passed to [InstallResults] with each outcome.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as -1 and is still forwarded as the session id.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_SUCCESS -> {
                InstallResults.post(sessionId, InstallResults.Status.Success)
            }

            // STATUS_PENDING_USER_ACTION is -1 too, so a missing status extra goes on to the failure.
            PackageInstaller.STATUS_PENDING_USER_ACTION if intent.hasExtra(PackageInstaller.EXTRA_STATUS) -> {
                // Android 13 added the typed getParcelableExtra overload; older releases only have
                // the deprecated untyped one.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    // The receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A failed start is swallowed, and PendingUser is still posted below.
                    runCatching { context.startActivity(confirm) }
                }
                InstallResults.post(sessionId, InstallResults.Status.PendingUser)
            }

            else -> {
                // If no message is supplied, the raw status goes into the text, e.g. "Package
                // installer returned status -1" when the status extra is missing.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Package installer returned status $status"
                InstallResults.post(sessionId, InstallResults.Status.Failure, message)
            }
        }
    }
}
