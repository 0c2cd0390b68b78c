package com.norvavia.rtveprep

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norvavia.rtveprep.stubs.LicenceStandIn
import com.norvavia.rtveprep.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each test starts MainActivity itself, so the deep-link tests can hand it their own intent.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UnlockJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val refused = LicenseCode.errorMessage("not_found")

    @Before fun clearRequests() = LicenceStandIn.requests.clear()
    @After fun close() { scenario?.close() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java), setUp: StudyModel.() -> Unit = {}): StudyModel {
        lateinit var model: StudyModel
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { model = ViewModelProvider(it)[StudyModel::class.java].apply(setUp) }
        rule.waitForIdle()
        return model
    }

    private fun unlockScreen() = launch { selectConvocation("rtve-2026"); selectRole("electronica"); navigate("unlock") }

    private fun deepLink(code: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("rtveprep://activar?code=$code")).setClass(app, MainActivity::class.java)

    private fun codeField(text: String) = rule.onNode(hasSetTextAction() and hasText(text)).assertExists()

    @Test
    fun lockedTopicLeadsToUnlockWhichOffersTheFreeTopic() {
        val model = launch { selectConvocation("rtve-2026"); selectRole("electronica") }
        rule.tab("Temas")
        rule.tap("TEMA 2")
        rule.tap("Leer el tema")
        assertEquals("unlock", model.screen)
        rule.node("Desbloquear Técnico/a de Electrónica").assertExists()
        rule.tap("Leer el tema gratuito")
        assertEquals("topic", model.screen)
        assertEquals(1, model.topicId)
    }

    @Test
    fun badlyFormedCodeIsRejectedWithoutRequest() {
        unlockScreen()
        rule.onNode(hasSetTextAction()).performTextInput("RTVE-ABCD-EFGH")
        rule.tap("Activar licencia")
        rule.node("Escribe el código con el formato RTVE-XXXX-XXXX-XXXX.").assertExists()
        assertTrue(LicenceStandIn.requests.isEmpty())
        // No code has been activated here, so there is nothing to reactivate.
        assertFalse(rule.shown("Reactivar en este móvil"))
    }

    @Test
    fun wellFormedCodeReachesTheServiceAndItsRefusalUnlocksNothing() {
        StandInServer.start()
        val model = unlockScreen()
        rule.onNode(hasSetTextAction()).performTextInput("rtve abcd efgh jklm")
        rule.tap("Activar licencia")
        rule.waitFor { rule.shown(refused) }
        codeField("RTVE-ABCD-EFGH-JKLM")
        assertFalse(model.hasFullAccess)
        assertTrue(model.grantedProducts.isEmpty())
        assertFalse(rule.shown("Reactivar en este móvil"))
    }

    @Test
    fun activationLinkOpensUnlockAndActivates() {
        StandInServer.start()
        val model = launch(deepLink("RTVE-ABCD-EFGH-JKLM"))
        assertEquals("unlock", model.screen)
        rule.waitFor { rule.shown(refused) }
        codeField("RTVE-ABCD-EFGH-JKLM")
    }

    @Test
    fun activationLinkWithInvalidCodeOnlyFillsTheField() {
        val model = launch(deepLink("ABC-1"))
        assertEquals("unlock", model.screen)
        codeField("ABC-1")
        assertTrue(LicenceStandIn.requests.isEmpty())
        assertFalse(rule.shown("Activando la licencia…"))
    }

    @Test
    fun storeLinksOpenTheStorePages() {
        unlockScreen()
        val opened = mutableListOf<String?>()
        for (label in listOf("Comprar Técnico/a de Electrónica · 9,99 € ↗", "Comprar Pack Electrónica + Informática · 14,99 € ↗", "¿Has perdido tu código?")) {
            rule.tap(label)
            opened += shadowOf(app).nextStartedActivity.dataString
        }
        assertEquals(
            listOf(
                "https://vendor.example/apps/rtve-prep/electronica/#comprar",
                "https://vendor.example/apps/rtve-prep/#precios",
                "https://vendor.example/apps/rtve-prep/recuperar/",
            ),
            opened,
        )
    }

    @Test
    fun playRestoreAsksTheStoreWhichOwnsNothing() {
        val model = unlockScreen()
        var changed = false
        lateinit var purchases: PlayPurchases
        scenario!!.onActivity { purchases = PlayPurchases(it, model.repository, model.accessStore) { changed = true } }
        purchases.connect()
        assertEquals("No hay compras de esta app en tu cuenta de Google Play.", purchases.message)
        assertFalse(changed)
        assertFalse(model.hasFullAccess)
        assertTrue(model.grantedProducts.isEmpty())
        purchases.close()
    }
}
