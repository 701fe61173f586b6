package com.gartetor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): fills the stand-in providers from stubs/start-data.txt, launches
 * MainActivity, prints what the home screen shows and saves it as target/home.png. Not a test:
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Each kept line is split on "|": "contact|name|number", or "sms|address|in or anything else
     * for sent|minutes ago|body"; blank lines and lines starting with "#" are skipped.
     */
    private val lines = File("stubs/start-data.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("|") }

    @get:Rule(order = 0)
    val app = Fixture {
        val now = System.currentTimeMillis()
        lines.forEach { f ->
            when (f[0]) {
                "contact" -> standIns.addContact(context, f[1], f[2])
                "sms" -> if (f[2] == "in") sms(f[1], f[4], now - f[3].toLong() * 60_000)
                    else sms(f[1], f[4], now - f[3].toLong() * 60_000, Telephony.Sms.MESSAGE_TYPE_SENT, read = 1)
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The newest SMS has the fewest minutes ago; its body is what the screen waits for, or
        // "Gartetor" when the file has no SMS.
        val newest = lines.filter { it[0] == "sms" }.minByOrNull { it[3].toLong() }?.get(4) ?: "Gartetor"
        compose.waitUntil(10_000) { compose.onAllNodesWithText(newest, substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("── The home screen shows ──")
        fun show(node: SemanticsNode) {
            // Several texts on one node are joined with " | " on one line; content descriptions
            // are printed in brackets.
            node.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString(" | ")) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { println("[" + it.joinToString() + "]") }
            node.children.forEach(::show)
        }
        // The merged tree gives each clickable row's texts on one node.
        show(compose.onRoot(useUnmergedTree = false).fetchSemanticsNode())
        // Drawn on the UI thread because the view is measured and drawn there.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("── Screenshot: target/home.png ──")
    }
}
