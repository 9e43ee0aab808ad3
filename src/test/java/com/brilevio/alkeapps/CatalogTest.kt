/*
 * Tests the catalog from server to shelf. The app starts on the bundled offline copy. A refresh
 * from a CatalogServer either merges the live list or keeps the offline copy when the refresh
 * fails. CatalogParser and CatalogQuery are also checked directly on hand-made input. UI tests
 * start MainActivity through launch, which waits until no "checking" text remains. refreshedFrom
 * builds a ShelfViewModel with no UI after pointing the catalog.base system property at a server.
 */
package com.brilevio.alkeapps

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brilevio.alkeapps.data.AppEntry
import com.brilevio.alkeapps.data.CatalogParser
import com.brilevio.alkeapps.data.CatalogQuery
import com.brilevio.alkeapps.data.InstallFilter
import com.brilevio.alkeapps.data.SortOption
import com.brilevio.alkeapps.ui.CatalogStatus
import com.brilevio.alkeapps.ui.ShelfViewModel
import java.net.ServerSocket
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2 (the live catalog) and the catalog rules that the shelf's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1600dp")
class CatalogTest {
    /**
     * The empty rule starts no activity: each test starts MainActivity through launch or startApp,
     * which records the scenario so closeApps can close it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * This must run after every test, because Robolectric drops work still posted to the main
     * looper between tests and a lost Compose post hangs later tests.
     */
    @After fun closeApp() = closeApps()

    @Test fun retryTurnsTheShelfLiveOnceTheServerIsUp() {
        // Opening and closing a ServerSocket yields a free port, so the first launch finds nothing
        // listening there and settles on the offline copy.
        val port = ServerSocket(0).use { it.localPort }
        rule.launch("http://127.0.0.1:$port")
        rule.onNodeWithText("8 apps · offline copy").assertExists()
        // The server binds the very port the app already points at, so Retry reaches it without
        // changing catalog.base.
        CatalogServer(port).use {
            rule.onNodeWithText("Retry").performClick()
            // The refresh ends off the main thread, so this polls for up to ten seconds rather
            // than asserting at once.
            rule.waitForText("10 apps · live catalog")
            rule.onNodeWithText("Retry").assertDoesNotExist()
            // Coin Jar is not one of the eight bundled names, so its presence shows that the
            // served catalog reached the shelf.
            assertTrue("Coin Jar" in rule.shown())
            rule.onNodeWithText("A calculator with a paper tape").assertExists()
        }
    }

    /**
     * The property is set before the view model is built because the check begins with no further
     * call; waitFor then pumps the main looper until the status leaves Checking.
     */
    private fun refreshedFrom(server: CatalogServer): ShelfViewModel {
        System.setProperty("catalog.base", server.base)
        return ShelfViewModel(app).also { vm -> waitFor { vm.catalogStatus != CatalogStatus.Checking } }
    }

    @Test fun refreshMergesByIdInOrderOfFirstSight() {
        // coin-jar exists only in the live catalog, so this package can count as installed only
        // after the merge.
        installOnDevice("com.brilevio.coinjar", 1)
        CatalogServer().use { server ->
            val vm = refreshedFrom(server)
            assertEquals(CatalogStatus.Live(4), vm.catalogStatus)
            // The bundled ids keep their order, and ids new in the live catalog are appended in
            // the order they first appear.
            assertEquals(
                listOf("verse-daily", "pocket-calc", "calendar", "tune-shelf", "note-mind", "torch", "block-drop", "step-count", "coin-jar", "trail-map"),
                vm.allApps.map { it.id },
            )
            assertEquals(8, vm.allApps.single { it.id == "pocket-calc" }.versionCode)
            // An app that only the live catalog lists is seen as installed too.
            assertEquals(1, vm.installedCount())
        }
    }

    @Test fun failedRefreshKeepsTheOfflineCopy() {
        // With status 500, CatalogServer answers every existing file with that code, and the
        // reason text carries it.
        CatalogServer(status = 500).use { assertEquals(CatalogStatus.Offline("HTTP 500"), refreshedFrom(it).catalogStatus) }
        // The catalog override replaces the body of catalog.json; an empty apps array counts as a
        // failure, so all eight bundled apps stay.
        CatalogServer(catalog = """{"apps": []}""").use {
            val vm = refreshedFrom(it)
            assertEquals(CatalogStatus.Offline("Catalog was empty"), vm.catalogStatus)
            assertEquals(8, vm.allApps.size)
        }
    }

    @Test fun parserRules() {
        val apps = CatalogParser.parse(
            """{"apps": [{"id": "a", "name": "A", "features": ["x", " ", "y"]}, {"id": " ", "name": "No id"},
               {"id": "b"}, 7, {"id": "c", "name": "C", "category": "Games", "sdk": 30, "apkUrl": "http://h/c.apk"}]}""",
        )
        // Three entries are dropped: the one with a blank id, the one that has only an id, and the
        // bare number 7.
        assertEquals(listOf("a", "c"), apps.map { it.id })
        with(apps[0]) {
            // Entry a sets no category, sdk, changelog or apkUrl, so it gets the defaults "Other"
            // and 26, an empty changelog and isPublished false, and its blank feature is removed.
            assertEquals("Other", category)
            assertEquals(26, minSdk)
            assertEquals(listOf("x", "y"), features)
            assertEquals(emptyList<String>(), changelog)
            assertFalse(isPublished)
        }
        assertEquals(30, apps[1].minSdk)
        // c is the only entry with an apkUrl, and it is the only one published.
        assertTrue(apps[1].isPublished)
        // A document with no apps key gives an empty list, but truncated JSON throws instead of
        // returning an empty list.
        assertEquals(emptyList<AppEntry>(), CatalogParser.parse("{}"))
        assertThrows(JSONException::class.java) { CatalogParser.parse("{\"apps\": [") }
    }

    @Test fun queryRules() {
        // Each entry uses its name as both id and name and gets the package "pkg.$name"; only the
        // category, size, update string, tagline and one feature vary.
        fun app(name: String, category: String, size: Long, updated: String, tagline: String = "", feature: String = "") =
            AppEntry(name, name, "pkg.$name", "1", 1, size, "", "", category, tagline, listOf(feature), emptyList(), emptyList(), "", 26, updated)
        val apps = listOf(
            app("Alpaca", "Games", 20, "2026-03"),
            app("alpha", "Other", 10, "2026-01"),
            app("Gamma Alpha", "Bible", 20, "2026-03"),
            app("Delta", "Alpine", 5, "2026-02"),
            app("Beta", "Tools", 10, "2026-03", tagline = "Alpine air"),
            app("Epsilon", "Tools", 30, "2026-01", feature = "Alps maps"),
            app("Zeta", "Games", 5, "2026-02"),
        )
        // The installed set holds pkg.alpha and pkg.Zeta, which is what the install filters are
        // checked against.
        fun names(query: String = "", sort: SortOption = SortOption.NAME_ASC, category: String? = null, filter: InstallFilter = InstallFilter.All) =
            CatalogQuery.visible(apps, query, category, sort, filter, setOf("pkg.alpha", "pkg.Zeta")).map { it.name }
        // Name prefix, name, category, tagline, features; ties follow the sort.
        assertEquals(listOf("Alpaca", "alpha", "Gamma Alpha", "Delta", "Beta", "Epsilon"), names(" ALP "))
        assertEquals(listOf("alpha", "Alpaca", "Gamma Alpha", "Delta", "Beta", "Epsilon"), names("alp", SortOption.NAME_DESC))
        assertEquals(listOf("Beta", "Epsilon"), names("alp", category = "Tools"))
        // A blank query shows every app, and alpha sits between Alpaca and Beta, so name order
        // ignores case.
        assertEquals(listOf("Alpaca", "alpha", "Beta", "Delta", "Epsilon", "Gamma Alpha", "Zeta"), names("  "))
        assertEquals(listOf("Zeta", "Gamma Alpha", "Epsilon", "Delta", "Beta", "alpha", "Alpaca"), names(sort = SortOption.NAME_DESC))
        // Alpaca, Beta and Gamma Alpha share the newest update string and keep name order among
        // themselves, followed by Delta and Zeta, then alpha and Epsilon.
        assertEquals(listOf("Alpaca", "Beta", "Gamma Alpha", "Delta", "Zeta", "alpha", "Epsilon"), names(sort = SortOption.UPDATED_DESC))
        assertEquals(listOf("Delta", "Zeta", "alpha", "Beta", "Alpaca", "Gamma Alpha", "Epsilon"), names(sort = SortOption.SIZE_ASC))
        // Size ties stay in ascending name order even when sizes are descending: size 20 gives
        // Alpaca before Gamma Alpha, and size 5 gives Delta before Zeta.
        assertEquals(listOf("Epsilon", "Alpaca", "Gamma Alpha", "alpha", "Beta", "Delta", "Zeta"), names(sort = SortOption.SIZE_DESC))
        // Unknown categories rank with "Other", then by name.
        assertEquals(listOf("Gamma Alpha", "Beta", "Epsilon", "Alpaca", "Zeta", "alpha", "Delta"), names(sort = SortOption.CATEGORY))
        // Only categories that occur are listed, in the fixed rank Bible, Tools, Games, then
        // Other, with the unknown Alpine after it.
        assertEquals(listOf("Bible", "Tools", "Games", "Other", "Alpine"), CatalogQuery.categories(apps))
        assertEquals(listOf("alpha", "Zeta"), names(filter = InstallFilter.Installed))
        // The NotInstalled filter shows the five apps whose packages are not in the installed set,
        // in name order.
        assertEquals(listOf("Alpaca", "Beta", "Delta", "Epsilon", "Gamma Alpha"), names(filter = InstallFilter.NotInstalled))
    }
}
