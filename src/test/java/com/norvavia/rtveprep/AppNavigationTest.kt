/*
 * Starts MainActivity under Robolectric at a fixed phone screen size and walks the navigation. It
 * picks a convocation and a specialty, visits every tab, then presses back repeatedly. After each
 * step it checks the model's screen id, so the test follows the model's navigation state rather
 * than what is drawn.
 */
package com.norvavia.rtveprep

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppNavigationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnConvocationsThenTabsOpenTheirScreensAndBackWalksToTheStart() {
        rule.onNodeWithText("Elige tu convocatoria").assertExists()
        rule.tap(rule.model.convocations.first().name)
        // The first available specialty is chosen, since unavailable ones are expected to be
        // listed too (CatalogTest checks this).
        rule.tap(rule.model.specialties.first { it.available }.name)
        assertEquals("home", rule.model.screen)
        for ((label, screen) in listOf("Temas" to "topics", "Plan" to "plan", "Guardado" to "bookmarks", "Progreso" to "progress", "Fuentes" to "sources", "Inicio" to "home")) {
            rule.tab(label)
            assertEquals(screen, rule.model.screen)
        }
        rule.tab("Temas")
        // Back from Temas reaches home, not the tabs visited in the loop, so switching tabs leaves
        // no back entries; two more backs return through specialties to convocations.
        for (screen in listOf("home", "specialties", "convocations")) {
            rule.back()
            assertEquals(screen, rule.model.screen)
        }
    }
}
