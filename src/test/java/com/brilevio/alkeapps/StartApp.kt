package com.brilevio.alkeapps

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start, not a test: it asserts nothing and the default test run leaves it out.
 * Robolectric plays Android and builds MainActivity as Android would; this lets the app settle
 * (the catalog check ends) and prints what the screen shows. Under
 * -Drobolectric.graphicsMode=NATIVE (linux x86_64 only) it also writes target/start/shelf.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("checking", substring = true).fetchSemanticsNodes().isEmpty() }
        println(rule.onRoot().printToString())
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start").mkdirs()
            File("target/start/shelf.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the screen: target/start/shelf.png")
        }
    }
}
