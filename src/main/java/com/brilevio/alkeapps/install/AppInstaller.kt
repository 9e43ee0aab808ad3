/*
 * Downloads a catalog entry's APK into the app cache, checks it against the published size and
 * SHA-256, and installs it through a PackageInstaller session. If the session cannot be created or
 * written, it hands the file to the system installer screen instead. Progress for each entry is
 * published as a map from entry id to InstallState, and a missing key means Idle. The running set
 * stops an install and an uninstall for the same id from overlapping. observeResults must be
 * collecting before install() commits a session. Otherwise the session's result never reaches
 * awaitResult, and the outcome rests only on the installed-package lookup after the timeout.
 */
package com.brilevio.alkeapps.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.brilevio.alkeapps.BuildConfig
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.InstallState
import com.brilevio.alkeapps.data.InstalledApps
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppInstaller(private val context: Context) {
    private val installedApps = InstalledApps(context)

    /**
     * Each update copies the map with one key added or removed, so collectors always see a whole
     * snapshot.
     */
    private val _states = MutableStateFlow<Map<String, InstallState>>(emptyMap())
    val states: StateFlow<Map<String, InstallState>> = _states.asStateFlow()

    fun stateOf(id: String): InstallState = _states.value[id] ?: InstallState.Idle

    fun installedOf(entry: AppEntry): InstalledApps.Installed? = installedApps.find(entry.packageName)
    fun hasUpdate(entry: AppEntry): Boolean = installedApps.hasUpdate(entry)

    /**
     * Shared by install and uninstall. An id already in the set makes either call return at once
     * without touching its state.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps a session id to an entry id. commitSession adds the entry, and it is removed once a
     * final (non-PendingUser) result arrives.
     */
    private val sessions = ConcurrentHashMap<Int, String>()
    /**
     * Holds the callback registered by awaitResult for each session id.
     */
    private val waiters = ConcurrentHashMap<Int, (InstallResults.Result) -> Unit>()

    fun observeResults(scope: CoroutineScope) {
        scope.launch {
            // PendingUser is not final, so the waiter and the session mapping stay registered
            // until a later result comes for the same session.
            InstallResults.results.collect { result ->
                if (result.status == InstallResults.Status.PendingUser) {
                    sessions[result.sessionId]?.let { id ->
                        _states.update { it + (id to InstallState.AwaitingConfirmation) }
                    }
                    // The waiter ignores PendingUser itself, so this call never resumes install().
                    waiters[result.sessionId]?.invoke(result)
                } else {
                    waiters.remove(result.sessionId)?.invoke(result)
                    sessions.remove(result.sessionId)
                }
            }
        }
    }

    suspend fun install(entry: AppEntry) {
        // A blank URL or an install already running for this id returns silently, with no state
        // change.
        if (entry.apkUrl.isBlank() || !running.add(entry.id)) return
        try {
            val cached = cachedApk(entry) // 最新APKの有無で経路を分ける
            // A cached file for this exact versionCode is used only if it passes the size and hash
            // check. Otherwise the download starts at 0 of the published size.
            val file = if (cached != null && matches(cached, entry)) {
                cached
            } else {
                _states.update { it + (entry.id to InstallState.Downloading(0, entry.sizeBytes)) }
                download(entry) { read, total -> reportProgress(entry.id, read, total) }
            }

            _states.update { it + (entry.id to InstallState.Verifying) }
            // A failed check deletes the file so the next attempt downloads it again. The
            // exception is caught below and becomes Failed with this message.
            if (!matches(file, entry)) {
                file.delete()
                throw IOException("Download did not match the published size or SHA-256")
            }

            // The verified file stays in the cache, so calling install again after
            // permissionIntent() is granted skips the download.
            if (!canInstallPackages()) {
                _states.update { it + (entry.id to InstallState.NeedsPermission) }
                return
            }

            val previousVersion = installedApps.find(entry.packageName)?.versionCode ?: 0L
            _states.update { it + (entry.id to InstallState.Installing) }
            val sessionId = runCatching { commitSession(file, entry) }.getOrNull()
            if (sessionId != null) {
                // This is null if no final result arrives within 180 s.
                val result = withTimeoutOrNull(INSTALL_TIMEOUT_MS) { awaitResult(sessionId) }
                // 取り付けはパッケージ名+バージョンで最終確定する。ダイアログが確認なしで
                // 結果を返さなくても、実インストール済みを正とすれば誤って失敗表示しない。
                val installed = installedApps.find(entry.packageName)
                // The branch order makes the package manager win. If versionCode 5 is requested
                // and 5 or higher is now installed, the state is Installed even after a Failure or
                // a timeout.
                when {
                    installed != null && installed.versionCode >= entry.versionCode -> {
                        _states.update {
                            it + (entry.id to InstallState.Installed(installed.versionCode, installed.versionName))
                        }
                        // Only the current version's file is removed, because cachedApk has
                        // already deleted the other versions.
                        cachedApk(entry)?.delete()
                    }
                    result != null && result.status == InstallResults.Status.Failure -> {
                        _states.update { it + (entry.id to InstallState.Failed(result.message)) }
                    }
                    result?.status == InstallResults.Status.Success -> {
                        // 成功通知は来たがパッケージ情報にまだ出ていないため、バージョン不明のまま完了扱いにする。
                        _states.update { it + (entry.id to InstallState.Installed(0L, "")) }
                    }
                    // Any other final status that is neither Success nor Failure is shown as a
                    // cancellation.
                    result != null -> {
                        _states.update { it + (entry.id to InstallState.Failed("Install cancelled")) }
                    }
                    else -> {
                        _states.update { it + (entry.id to InstallState.Failed("Install timed out")) }
                    }
                }
            } else {
                // The system installer reports no result here, so the entry drops back to Idle.
                openInstaller(file)
                _states.update { it - entry.id }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a Failed state.
            throw e
        } catch (e: Exception) {
            _states.update { it + (entry.id to InstallState.Failed(e.message ?: "Install failed")) }
        } finally {
            // This also runs on the early NeedsPermission return, which frees the id for a retry.
            running.remove(entry.id)
        }
    }

    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the settings page where the user allows this app to install packages.
     */
    fun permissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    fun clear(id: String) {
        _states.update { it - id }
    }

    /** 取り付け済みアプリを起動する。launcher intent が無ければ false。 */
    fun openApp(entry: AppEntry): Boolean {
        val launch = context.packageManager.getLaunchIntentForPackage(entry.packageName) ?: return false
        // The flag is needed because the context may not be an Activity. Any startActivity
        // exception makes the method return false.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(launch) }.isSuccess
    }

    suspend fun uninstall(entry: AppEntry) {
        // 未インストールなら確認ダイアログも状態も出さない
        if (installedApps.find(entry.packageName) == null) {
            _states.update { it - entry.id }
            return
        }
        // The not-installed check runs before this guard, so it can clear a stale state even while
        // another operation holds the id.
        if (!running.add(entry.id)) return
        _states.update { it + (entry.id to InstallState.Uninstalling) }
        try {
            val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:${entry.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // パッケージが消えるまでポーリングで待つ
            val removed = withTimeoutOrNull(UNINSTALL_TIMEOUT_MS) {
                // Checks every 400 ms, which is about 150 checks before the 60 s limit.
                while (installedApps.find(entry.packageName) != null) delay(400)
                true
            }
            _states.update {
                // removed is null when the limit ran out with the package still present.
                if (removed == true) it - entry.id
                else it + (entry.id to InstallState.Failed("Uninstall cancelled"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _states.update { it + (entry.id to InstallState.Failed(e.message ?: "Uninstall failed")) }
        } finally {
            running.remove(entry.id)
        }
    }

    private fun reportProgress(id: String, read: Long, total: Long) {
        _states.update { current ->
            val currentProgress = current[id] as? InstallState.Downloading
            // Example: read 512000 of total 2048000 gives 25. A total of 0 or less gives -1, which
            // always updates the state.
            val percent = if (total <= 0) -1 else ((read * 100L) / total).toInt()
            // 同じ percent なら状態を更新しない
            if (currentProgress != null && percent >= 0 && (currentProgress.fraction * 100f).toInt() == percent) {
                current
            } else {
                current + (id to InstallState.Downloading(read, total))
            }
        }
    }

    /**
     * Creates the folder on every call, so callers never see a missing directory.
     */
    private fun cacheDir(): File = File(context.cacheDir, "apk").apply { mkdirs() }

    private fun cachedApk(entry: AppEntry): File? {
        // The cache name is <id>-<versionCode>.apk, the same name download() writes to.
        val current = "${entry.id}-${entry.versionCode}.apk"
        cacheDir().listFiles()?.forEach { file ->
            // Only this entry's other versions: for id "calc", "calc-2.apk" goes but "calc-pro-3.apk" stays.
            val version = file.name.removePrefix("${entry.id}-").substringBefore('.')
            // Partial files are removed too. For version 5, "calc-5.apk.part" yields version "5"
            // but is not named "calc-5.apk", so it is deleted.
            if (file.name.startsWith("${entry.id}-") && file.name != current && version.all(Char::isDigit)) file.delete()
        }
        return File(cacheDir(), current).takeIf { it.isFile }
    }

    /** 直リンクAPKを取得する（リダイレクト追従・進捗報告）。 */
    private suspend fun download(entry: AppEntry, onProgress: (Long, Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            // The data goes to a .part file first, so an interrupted download never carries the
            // name that cachedApk reuses.
            val destination = File(cacheDir(), "${entry.id}-${entry.versionCode}.apk")
            val temporary = File(cacheDir(), "${destination.name}.part")
            val connection = URL(entry.apkUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "AlkeApps/${BuildConfig.VERSION_NAME}")
                // Any status outside 2xx throws. The finally block still disconnects.
                if (connection.responseCode !in 200..299) {
                    throw IOException("Server returned HTTP ${connection.responseCode}")
                }
                // A missing length (-1) falls back to the published size. If both are 0 or less,
                // progress shows as unknown.
                val total = connection.contentLengthLong.takeIf { it > 0 } ?: entry.sizeBytes
                connection.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count <= 0) break
                            output.write(buffer, 0, count)
                            read += count
                            onProgress(read, total)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // If the rename fails, the file is copied and then the partial file is deleted.
            if (!temporary.renameTo(destination)) {
                temporary.copyTo(destination, overwrite = true)
                temporary.delete()
            }
            destination
        }

    private fun matches(file: File, entry: AppEntry): Boolean {
        // The size is checked only when a positive size is published. A blank hash then accepts
        // the file on size alone, or with no check at all if the size is also 0.
        if (entry.sizeBytes > 0 && file.length() != entry.sizeBytes) return false
        if (entry.sha256.isBlank()) return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count <= 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The digest is written as lowercase hex and compared without regard to case.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        return hex.equals(entry.sha256, ignoreCase = true)
    }

    /**
     * Suspends until observeResults passes a final result for this session. When the caller's
     * timeout cancels it, the waiter is unregistered.
     */
    private suspend fun awaitResult(sessionId: Int): InstallResults.Result =
        suspendCancellableCoroutine { continuation ->
            waiters[sessionId] = { result ->
                if (result.status != InstallResults.Status.PendingUser && continuation.isActive) {
                    continuation.resume(result)
                }
            }
            continuation.invokeOnCancellation { waiters.remove(sessionId) }
        }

    private fun commitSession(file: File, entry: AppEntry): Int {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(entry.packageName)
            setSize(file.length())
        }
        val sessionId = packageInstaller.createSession(params)
        // The mapping is recorded before commit so that a PendingUser result can already be
        // matched to the entry.
        sessions[sessionId] = entry.id
        packageInstaller.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { output ->
                file.inputStream().use { input -> input.copyTo(output, 256 * 1024) }
                // fsync makes sure the written bytes are persisted before the session is
                // committed.
                session.fsync(output)
            }
            val callback = Intent(context, InstallResultReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            // Using sessionId as the request code keeps one PendingIntent per session, so
            // FLAG_UPDATE_CURRENT cannot overwrite another session's extras.
            val pendingCallback = PendingIntent.getBroadcast(
                context,
                sessionId,
                callback,
                pendingFlags(),
            )
            session.commit(pendingCallback.intentSender)
        }
        return sessionId
    }

    /**
     * From Android S a mutability flag is required. It is mutable here so the installer can add
     * its status extras to the broadcast.
     */
    private fun pendingFlags(): Int =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT

    private fun openInstaller(file: File) {
        // The authority "<package>.installer" must match a FileProvider that exposes the cache's
        // apk folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.installer", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private companion object {
        /**
         * The install limit allows for a confirmation dialog. The uninstall limit bounds the
         * polling loop.
         */
        const val INSTALL_TIMEOUT_MS = 180_000L
        const val UNINSTALL_TIMEOUT_MS = 60_000L
    }
}
