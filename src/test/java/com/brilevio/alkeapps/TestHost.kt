package com.brilevio.alkeapps

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.CatalogParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.robolectric.Shadows.shadowOf

// The host's part in the tests: the catalog server (stubs/catalog, served by the JDK's HttpServer)
// and the device's installed packages (Robolectric's package manager).

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Serves stubs/catalog on [port] (a free one by default); catalog.json's apkUrls follow it. */
class CatalogServer(
    port: Int = 0,
    private val status: Int = 200,
    private val catalog: String? = null,
    private val gate: CountDownLatch? = null,
) : AutoCloseable {
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            gate?.await()
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            val file = File("stubs/catalog$path")
            val body = when {
                !file.isFile -> ByteArray(0)
                path == "/catalog.json" -> (catalog ?: file.readText().replace("http://127.0.0.1:8000", base)).toByteArray()
                else -> file.readBytes()
            }
            exchange.sendResponseHeaders(if (file.isFile) status else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun entry(id: String): AppEntry =
        CatalogParser.parse(File("stubs/catalog/catalog.json").readText().replace("http://127.0.0.1:8000", base)).first { it.id == id }

    override fun close() {
        gate?.countDown()
        server.stop(0)
    }
}

/** A base URL on this machine where nothing listens. */
fun offlineBase() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

/** The package appears on the device, with a launcher activity. */
fun installOnDevice(packageName: String, versionCode: Long, versionName: String = "1.0") {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply { this.packageName = packageName; longVersionCode = versionCode; this.versionName = versionName })
    val main = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Plays the system's end of a committed install session. */
fun onSessionFinished(block: (sessionId: Int) -> Unit) =
    app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
        override fun onCreated(sessionId: Int) {}
        override fun onBadgingChanged(sessionId: Int) {}
        override fun onActiveChanged(sessionId: Int, active: Boolean) {}
        override fun onProgressChanged(sessionId: Int, progress: Float) {}
        override fun onFinished(sessionId: Int, success: Boolean) = block(sessionId)
    })

/** Runs the main looper until [done], for work that ends on another thread. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

private val started = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes what a test started, so that no screen of it is left running into the next one, and runs
 * what is still posted to the main looper: Robolectric drops it between tests, and Compose's global
 * snapshot notifier never posts again once one of its posts is lost, which hangs later tests.
 */
fun closeApps() {
    started.forEach { it.close() }
    started.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the app as Android does, with the catalog at [catalogBase]. */
fun startApp(catalogBase: String): ActivityScenario<MainActivity> {
    System.setProperty("catalog.base", catalogBase)
    // Robolectric makes an Application for each test, while lifecycle's AndroidViewModelFactory
    // keeps the first one it was given in a static field: forget it, as a new process would.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java).also { started += it }
}

/** Starts the app and waits out the catalog check. */
fun ComposeTestRule.launch(catalogBase: String = offlineBase()): ActivityScenario<MainActivity> =
    startApp(catalogBase).also {
        waitUntil(10_000) { onAllNodesWithText("checking", substring = true).fetchSemanticsNodes().isEmpty() }
    }

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.chip(label: String) = onNode(hasText(label) and isSelectable())

private val names by lazy {
    listOf("src/main/assets/catalog.json", "stubs/catalog/catalog.json")
        .flatMap { CatalogParser.parse(File(it).readText()) }.map { it.name }.toSet()
}

/** The app names on the shelf, in reading order. */
fun ComposeTestRule.shown(): List<String> =
    onAllNodes(SemanticsMatcher("an app name") { it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text in names }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        .map { it.config[SemanticsProperties.Text].single().text }
