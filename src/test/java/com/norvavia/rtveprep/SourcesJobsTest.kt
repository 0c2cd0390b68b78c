/*
 * Drives the Fuentes tab of MainActivity under Robolectric. openSources picks the rtve-2026
 * convocation and the Informática role, runs an optional setup block on the model on the UI
 * thread, and opens the tab. Document pickers are answered through Robolectric's activity shadow:
 * answerDocument takes the pending request, checks its action and returns a temporary file's URI
 * with RESULT_OK. The tests cover export followed by import after a wiped restart, rejected
 * imports, a manual update check against StandInServer's manifest, and theme and font size that
 * survive a restart, plus the opening of an outside link.
 */
package com.norvavia.rtveprep

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.norvavia.rtveprep.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SourcesJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Gives each test a fresh folder for the files handed to the pickers.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * The setup block runs with the model as receiver after the role is chosen, so it works on
     * that role's topics. It does nothing by default.
     */
    private fun openSources(setup: StudyModel.() -> Unit = {}) {
        val model = rule.model
        rule.runOnUiThread { model.selectConvocation("rtve-2026"); model.selectRole("informatica"); model.setup() }
        rule.waitForIdle()
        rule.tab("Fuentes")
    }

    /** Answers the pending document picker with [file]. */
    private fun answerDocument(action: String, file: File) {
        val activity = rule.activity
        // Takes the pending picker request and checks it was started with the expected intent
        // action.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        rule.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
    }

    private fun importFile(file: File) {
        // Import asks for confirmation first; the file picker opens only after "Elegir archivo".
        rule.tap("Importar progreso")
        rule.tap("Elegir archivo")
        answerDocument(Intent.ACTION_OPEN_DOCUMENT, file)
    }

    @Test
    fun exportedProgressReturnsInAFreshInstall() {
        // lateinit because the id is only known inside the setup block.
        lateinit var section: String
        openSources {
            section = topic.sections.first().id
            toggleRead(section)
            // Answering one question and finishing leaves exactly one history entry, checked after
            // the import.
            startTopicTest(1); answer(0); finishQuiz()
        }
        val file = folder.newFile("progreso.json")
        rule.tap("Exportar progreso")
        answerDocument(Intent.ACTION_CREATE_DOCUMENT, file)
        rule.node("Progreso exportado.").assertExists()
        assertTrue(file.readText().contains(section))

        // A wiped restart must start with no read sections and no history, so the values after
        // import can only come from the file.
        rule.restart(wipe = true)
        assertTrue(rule.model.readIds.isEmpty() && rule.model.history.isEmpty())
        openSources()
        importFile(file)
        rule.node("Progreso importado.").assertExists()
        assertEquals(setOf(section), rule.model.readIds)
        assertEquals(1, rule.model.history.size)
    }

    @Test
    fun importOfAFileThatIsNoBackupChangesNothing() {
        openSources { toggleRead(topic.sections.first().id) }
        val before = rule.model.readIds
        // Cancelling the confirmation opens no picker.
        rule.tap("Importar progreso")
        rule.tap("Cancelar")
        // A null request means cancelling started no document picker.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)

        // Valid JSON with another format must be refused with its own message, as must text that
        // is not JSON at all.
        importFile(folder.newFile("otro.json").apply { writeText("""{"format":"otra-app","version":1}""") })
        rule.node("No es una copia de progreso de Temario y Test RTVE.").assertExists()
        importFile(folder.newFile("roto.json").apply { writeText("no es json") })
        rule.node("El archivo no es un JSON válido.").assertExists()
        // Neither refused file changes the read sections.
        assertEquals(before, rule.model.readIds)
    }

    @Test
    fun manualUpdateCheckAgainstTheStandIn() {
        StandInServer.start()
        openSources()
        val apk = "https://app-updates.example/apps/rtve-prep/rtve-prep-2.5.0.apk"
        // Only the button inside scrolling content is matched, not another node showing the same
        // text.
        val download = hasText("Descargar en el navegador") and hasAnyAncestor(hasScrollAction())
        fun check(versionCode: Int, apkUrl: String, expected: String, min: Int = 0) {
            StandInServer.manifest.parentFile!!.mkdirs()
            StandInServer.manifest.writeText(
                """{"versionCode":$versionCode,"versionName":"2.5.0","apkUrl":"$apkUrl","sha256":"","notes":"Mejoras.","minVersionCode":$min}"""
            )
            // The start's own check may still be running: the button is disabled until it ends.
            rule.waitFor { rule.onAllNodes(hasText("Buscar actualizaciones") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.tap("Buscar actualizaciones")
            rule.waitFor { rule.shown(expected) }
        }

        // versionCode 10 is offered as a new version, and the download opens the APK URL in the
        // browser.
        check(10, apk, "Nueva versión 2.5.0 disponible.")
        rule.onNode(download).performClick()
        assertEquals(apk, shadowOf(rule.activity.application).nextStartedActivity.data.toString())
        // App's notice offers it on every screen until put aside; a required update stays.
        rule.tap("Entendido")
        // Once "Entendido" is tapped, the notice about the optional update is gone.
        assertFalse(rule.shown("Actualización disponible: versión 2.5.0."))
        // minVersionCode 10 makes the update required, and the notice then offers no "Entendido".
        check(10, apk, "Esta versión ya no es compatible: instala la 2.5.0 para seguir.", min = 10)
        assertFalse(rule.shown("Entendido"))

        // versionCode 9 counts as up to date, and no download button remains.
        check(9, apk, "Tienes la última versión (2.4.0-beta.3).")
        assertTrue(rule.onAllNodes(download).fetchSemanticsNodes().isEmpty())

        // An http APK URL makes the check report invalid version information.
        check(10, "http://app-updates.example/rtve-prep.apk", "La información de versión no es válida. Inténtalo más tarde.")
    }

    @Test
    fun appearanceSurvivesARestartAndLinksOpen() {
        openSources()
        rule.tap("Oscuro")
        rule.node("Tamaño del texto: 18").assertExists()
        // Moves the only node with a SetProgress action, the text-size slider, from 18 to 22.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(22f) }
        rule.node("Tamaño del texto: 22").assertExists()
        rule.tap("Consultar BOE ↗")
        val model = rule.model
        // The link opens the topic's legal URL when there is one, otherwise its source URL.
        assertEquals(model.topic.legal?.url ?: model.topic.sourceUrl, shadowOf(rule.activity.application).nextStartedActivity.data.toString())

        // A restart that keeps stored data must bring back the dark theme and size 22. Navigating
        // to "sources" shows Oscuro still selected.
        rule.restart()
        assertEquals("dark", rule.model.theme)
        assertEquals(22f, rule.model.fontSize)
        rule.runOnUiThread { rule.model.navigate("sources") }
        rule.node("Oscuro").assertIsSelected()
    }
}
