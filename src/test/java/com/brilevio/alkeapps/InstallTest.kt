/*
 * Drives install, open and remove through the detail screen, then checks AppInstaller's states
 * directly. Robolectric's package manager stands in for the device, and CatalogServer serves the
 * APKs. installOnDevice plants packages, and onSessionFinished answers a committed install session
 * as the system would. states() runs one installer call on the main dispatcher and records every
 * state the entry passes through.
 */
package com.brilevio.alkeapps

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.CatalogParser
import com.brilevio.alkeapps.data.InstallState
import com.brilevio.alkeapps.install.AppInstaller
import com.brilevio.alkeapps.install.InstallResultReceiver
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10 to 12 (install, open, remove), and the installer's branches that they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1600dp")
class InstallTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun closeApp() = closeApps()

    /**
     * Matching only clickable nodes picks the shelf card rather than any other node with the same
     * text.
     */
    private fun openDetail(name: String) = rule.onNode(hasText(name) and hasClickAction()).performClick()

    @Test fun installAsksForThePermissionThenInstalls() {
        // The app starts unable to request installs, so Install must first send the user to the
        // permission screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        CatalogServer().use { server ->
            onSessionFinished { installOnDevice("com.brilevio.coinjar", 1, "1.0.0") }
            val scenario = rule.launch(server.base)
            openDetail("Coin Jar")
            rule.onNodeWithText("Install").performClick()
            rule.waitForText("Allow")
            rule.onNodeWithText("Allow").performClick()
            // The permission is granted before the settings result comes back, so the app sees it
            // allowed when it checks again.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            scenario.onActivity {
                // The settings screen was started for a result, and receiveResult hands RESULT_OK
                // back to the activity that asked.
                val settings = shadowOf(it).nextStartedActivityForResult
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
                shadowOf(it).receiveResult(settings.intent, Activity.RESULT_OK, null)
            }
            rule.waitForText("Installed")
            rule.onNodeWithText("Open").assertExists()
            // hits counts requests per path, so this shows the APK was downloaded exactly once.
            assertEquals(1, server.hits["/apk/coin-jar-1.apk"])
            rule.onNodeWithContentDescription("Back to the shelf").performClick()
            rule.chip("Installed 1").assertExists()
        }
    }

    @Test fun openStartsTheInstalledApp() {
        // installOnDevice also adds a MAIN/LAUNCHER activity, which is what gives Open something
        // to start.
        installOnDevice("com.brilevio.torch", 4)
        rule.launch()
        openDetail("Torch")
        rule.onNodeWithText("Open").performClick()
        assertEquals("com.brilevio.torch", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun removeAsksTheSystemAndClearsOnceThePackageIsGone() {
        installOnDevice("com.brilevio.torch", 4)
        rule.launch()
        openDetail("Torch")
        rule.onNodeWithText("Remove").performClick()
        // Remove hands the work to the system through ACTION_DELETE with a package: URI, and the
        // screen shows Uninstalling until the package is gone.
        val delete = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.brilevio.torch", delete.dataString)
        rule.onNodeWithText("Uninstalling").assertExists()
        shadowOf(app.packageManager).deletePackage("com.brilevio.torch")
        // Looper time is advanced after the package is deleted so that the app's pending
        // main-looper work can notice the removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithText("Not installed").assertExists()
        rule.onNodeWithText("Install").assertExists()
        rule.onNodeWithContentDescription("Back to the shelf").performClick()
        rule.chip("Installed 0").assertExists()
    }

    /** Runs [work] on the main thread, as the view model does, and keeps every state the entry passes. */
    private fun states(entry: AppEntry, work: suspend AppInstaller.() -> Unit): List<InstallState> {
        val installer = AppInstaller(app)
        val seen = mutableListOf<InstallState>()
        // Results, the state collector and the work all run on the main dispatcher, as in the view
        // model.
        val scope = CoroutineScope(Dispatchers.Main)
        installer.observeResults(scope)
        // The Unconfined collector starts at once, so it records the state before the work begins;
        // an id missing from the map is recorded as Idle.
        scope.launch(Dispatchers.Unconfined) { installer.states.collect { seen += it[entry.id] ?: InstallState.Idle } }
        val job = scope.launch { installer.work() }
        // The download ends on another thread, so the main looper is pumped until the job
        // completes; cancelling the scope then stops both the collector and the result observer.
        waitFor { job.isCompleted }
        scope.cancel()
        return seen
    }

    @Test fun downloadThatDoesNotMatchIsDeletedAndFails() {
        CatalogServer().use { server ->
            // Another app's download, whose id begins with this one's, stays in the cache.
            val other = File(app.cacheDir, "apk/coin-jar-1.apk").apply { parentFile!!.mkdirs(); writeText("other") }
            // The sha256 is replaced so that the downloaded file fails the integrity check.
            val entry = server.entry("coin-jar").copy(id = "coin", sha256 = "0".repeat(64))
            val seen = states(entry) { install(entry) }
            assertTrue(seen.any { it is InstallState.Downloading })
            assertEquals(InstallState.Failed("Download did not match the published size or SHA-256"), seen.last())
            // Only the mismatched download, named from the id and version, is deleted.
            assertFalse(File(app.cacheDir, "apk/coin-1.apk").exists())
            assertTrue(other.exists())
        }
    }

    @Test fun installerStatusesReachTheState() {
        // With installs already allowed, install goes straight to a session, and the reply below
        // stands in for the system's result broadcast.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        CatalogServer().use { server ->
            val entry = server.entry("coin-jar")
            fun status(sessionId: Int, status: Int) = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
            // reply is a var that the session callback reads at each finish, so reassigning it
            // below changes the system's answer for the second install.
            var reply = { id: Int ->
                status(id, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE")
            }
            onSessionFinished { InstallResultReceiver().onReceive(app, reply(it)) }
            // The STATUS_EXTRA message of a failure becomes the Failed reason as it stands.
            assertEquals(InstallState.Failed("INSTALL_FAILED_INSUFFICIENT_STORAGE"), states(entry) { install(entry) }.last())

            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            reply = { status(it, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm) }
            assertTrue(InstallState.AwaitingConfirmation in states(entry) { install(entry) })
            val started = shadowOf(app).nextStartedActivity
            assertEquals(confirm.action, started.action)
            // The confirmation screen is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test fun uninstallThatNeverCompletesIsCancelled() {
        installOnDevice("com.brilevio.torch", 4)
        val installer = AppInstaller(app)
        val entry = CatalogParser.parse(File("src/main/assets/catalog.json").readText()).single { it.id == "torch" }
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { installer.uninstall(entry) }
        // The package is never deleted, so after 61 seconds of looper time the pending uninstall
        // is reported as cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(InstallState.Failed("Uninstall cancelled"), installer.stateOf("torch"))
        scope.cancel()
    }
}
