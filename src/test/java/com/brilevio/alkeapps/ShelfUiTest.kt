/*
 * Runs the shelf screen the way a user would, on the bundled eight-app catalog: search, category
 * and install-state chips, the sort menu, the grid and list switch, installed and update marks,
 * and the detail screen with back navigation. Most tests start with launch(), whose default base
 * has nothing listening, so the app settles on its offline copy. shown() reads app names sorted
 * top then left, so the assertions compare the order on screen.
 */
package com.brilevio.alkeapps

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.brilevio.alkeapps.data.SortOption
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1 and 3 to 9 on the bundled catalog, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1600dp")
class ShelfUiTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun closeApp() = closeApps()

    /**
     * These are the eight bundled apps in name order, which is the shelf's default sort.
     */
    private val byName = listOf("Block Drop", "Calendar", "NoteMind", "Pocket Calc", "Step Count", "Torch", "TuneShelf", "Verse Daily")

    private fun card(name: String) = rule.onNode(hasText(name) and hasClickAction())

    @Test fun startShowsTheBundledShelfWhileTheCatalogIsChecked() {
        // The latch holds every request, so the catalog check stays in progress until close counts
        // the latch down.
        CatalogServer(gate = CountDownLatch(1)).use { server ->
            startApp(server.base)
            rule.onNodeWithText("AlkeApps").assertExists()
            rule.onNodeWithText("8 apps · checking catalog.example…").assertExists()
            // The refresh button is hidden while the check is running.
            rule.onNodeWithContentDescription("Refresh the catalog").assertDoesNotExist()
            assertEquals(byName, rule.shown())
        }
    }

    @Test fun searchRanksMatchesAndClears() {
        rule.launch()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("cal")
        // Name prefix, name, then taglines ("calm", "calories") in name order.
        assertEquals(listOf("Calendar", "Pocket Calc", "Block Drop", "Step Count"), rule.shown())
        rule.onNodeWithText("4 apps").assertExists()
        rule.onNodeWithContentDescription("Clear search").performClick()
        // When the field is empty it reports its placeholder as its text.
        field.assert(hasText("Search apps"))
        rule.onNodeWithText("8 apps").assertExists()
        // No shelf name contains "widget", so Verse Daily must match through another field.
        field.performTextInput("widget")
        assertEquals(listOf("Verse Daily"), rule.shown())
        // With a single match, the count reads "1 app", singular.
        rule.onNodeWithText("1 app").assertExists()
        field.performTextClearance()
        field.performTextInput("zzz")
        rule.onNodeWithText("Nothing matches that").assertExists()
    }

    @Test fun categoryChipsFilterAndToggle() {
        rule.launch()
        // The top of the All chip is taken so that only that row is kept, because the install
        // chips and the sort chip are selectable too.
        val row = rule.chip("All").fetchSemanticsNode().boundsInRoot.top
        val chips = rule.onAllNodes(isSelectable()).fetchSemanticsNodes().filter { it.boundsInRoot.top == row }
            .sortedBy { it.boundsInRoot.left }.map { it.config[SemanticsProperties.Text].single().text }
        // The chips follow a fixed order, not alphabetical order.
        assertEquals(listOf("All", "Bible", "Simple", "Media", "AI", "Tools", "Games", "Health", "Life"), chips)
        rule.chip("Games").performClick()
        assertEquals(listOf("Block Drop"), rule.shown())
        // Clicking the selected chip again clears it and puts the selection back on All.
        rule.chip("Games").assertIsSelected().performClick()
        rule.chip("All").assertIsSelected()
        assertEquals(byName, rule.shown())
    }

    @Test fun installStateChipsFilterAndToggleBack() {
        installOnDevice("com.brilevio.torch", 4)
        installOnDevice("com.brilevio.blockdrop", 10)
        rule.launch()
        // The chip labels carry the counts: two installed, and six not installed out of eight.
        rule.chip("Installed 2").performClick()
        assertEquals(listOf("Block Drop", "Torch"), rule.shown())
        rule.chip("Installed 2").performClick()
        rule.chip("Every app").assertIsSelected()
        rule.chip("Not installed 6").performClick()
        assertEquals(byName - listOf("Block Drop", "Torch"), rule.shown())
    }

    @Test fun sortMenuReorders() {
        rule.launch()
        // The sort chip shows the current option and opens the menu when clicked.
        rule.chip("Name A–Z").performClick()
        // The menu items are clickable but not selectable, which tells them apart from the chips.
        SortOption.entries.forEach { rule.onNode(hasText(it.label) and hasClickAction() and !isSelectable()).assertExists() }
        rule.onNodeWithText("Largest first").performClick()
        rule.chip("Largest first").assertExists()
        assertEquals(
            listOf("Block Drop", "TuneShelf", "Calendar", "Verse Daily", "NoteMind", "Pocket Calc", "Torch", "Step Count"),
            rule.shown(),
        )
    }

    @Test fun layoutButtonSwitchesBetweenGridAndList() {
        rule.launch()
        // A grid card shows the version, while a list card drops it and shows the category
        // instead.
        card("Block Drop").assert(hasText("v1.6.0"))
        rule.onNodeWithContentDescription("Switch to list").performClick()
        card("Block Drop").assert(!hasText("v1.6.0")).assert(hasText("Games"))
        assertEquals(byName, rule.shown())
        rule.onNodeWithContentDescription("Switch to grid").performClick()
        card("Block Drop").assert(hasText("v1.6.0"))
    }

    @Test fun installedAndUpdateMarks() {
        installOnDevice("com.brilevio.torch", 4)
        installOnDevice("com.brilevio.blockdrop", 10)
        rule.launch()
        card("Torch").assert(hasContentDescription("Installed")).assert(!hasText("Update"))
        // Both apps are installed, but only Block Drop, planted at version 10, carries the Update
        // mark; Torch, at version 4, does not.
        card("Block Drop").assert(hasContentDescription("Installed")).assert(hasText("Update"))
        card("Calendar").assert(!hasContentDescription("Installed")).assert(!hasText("Update"))
        rule.onNodeWithContentDescription("Switch to list").performClick()
        // In list mode the installed mark also appears as visible text.
        card("Torch").assert(hasText("Installed")).assert(hasContentDescription("Installed"))
        card("Block Drop").assert(hasText("Update"))
        card("Calendar").assert(hasText("Life")).assert(!hasContentDescription("Installed"))
    }

    @Test fun detailOpensAndBackKeepsTheShelf() {
        rule.launch()
        rule.onNode(hasSetTextAction()).performTextInput("cal")
        // The search query and the Life chip together narrow the shelf down to Calendar.
        rule.chip("Life").performClick()
        card("Calendar").performClick()
        rule.onNodeWithText("Android API 26 or newer").assertExists()
        rule.onNodeWithText("Not installed").assertExists()
        rule.onNodeWithText("Install").assertExists()
        rule.onNodeWithContentDescription("Back to the shelf").performClick()
        // Coming back from the detail screen keeps the query and the chip as they were.
        rule.onNode(hasSetTextAction()).assert(hasText("cal"))
        rule.chip("Life").assertIsSelected()
        card("Calendar").performClick()
        rule.onNodeWithText("Install").assertExists()
        // The system back button also closes the detail screen, and the shelf stays filtered.
        Espresso.pressBack()
        assertEquals(listOf("Calendar"), rule.shown())
        rule.onNodeWithText("Install").assertDoesNotExist()
    }
}
