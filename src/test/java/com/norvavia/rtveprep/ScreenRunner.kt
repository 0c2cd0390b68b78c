package com.norvavia.rtveprep

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.norvavia.rtveprep.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the real MainActivity under Robolectric, driven by -Dscreen.actions (';'-separated):
 *   click:<text>   tap the first node showing that text (scrolling a list to it when needed)
 *   type:<label>=<text>   type into the text field whose label or content shows <label>
 *   back   the system back key      wait:<ms>   advance the clock      dump   print and screenshot
 * Each dump prints the semantics of every window and writes target/screenshots/runner-<n>.png.
 * Text to speech has an offline Spanish voice, and the licence and update stand-ins answer.
 *   mvn -q test -Dtest=ScreenRunner -Dscreen.actions='click:Convocatoria;dump'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320 dp wide: with a wider qualifier, a dialog holding a text field (reader index, note) never lets
// Compose idle under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class ScreenRunner {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private var shots = 0

    @Test
    fun run() {
        StandInServer.start()
        readySpanishVoice()
        val script = System.getProperty("screen.actions").orEmpty()
        dump("start")
        for (action in script.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = action.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "click" -> rule.tap(arg)
                "type" -> arg.split('=', limit = 2).let { (label, text) ->
                    rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextInput(text)
                }
                "back" -> rule.back()
                "wait" -> rule.waitFor { true }.also { rule.mainClock.advanceTimeBy(arg.toLong()) }
                "dump" -> dump(action)
                else -> error("unknown action $action")
            }
            rule.waitForIdle()
        }
        dump("end")
    }

    private fun dump(label: String) {
        rule.waitForIdle()
        val png = File("target/screenshots/runner-${shots++}.png").absoluteFile
        rule.runOnUiThread { writeScreenshot(rule.activity, png) }
        println("===== $label ($png) =====")
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
