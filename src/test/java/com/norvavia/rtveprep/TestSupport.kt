package com.norvavia.rtveprep

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Gives Robolectric's text to speech an offline Spanish voice and completes the engine's init. */
fun readySpanishVoice() {
    ShadowTextToSpeech.addVoice(Voice("es-es-x-local", Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The node with [text], scrolled into view first when a scrollable list holds it further down. */
fun ComposeTestRule.node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    val matcher = hasText(text, substring = substring)
    if (onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(matcher) }
        }
    }
    return onAllNodes(matcher, useUnmergedTree = false).onFirst()
}

fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    node(text, substring).performClick()
    waitForIdle()
}

/** Runs posted main-thread work (network replies) until [done] holds. */
fun ComposeTestRule.waitFor(done: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    done()
}

/** True while some node shows exactly [text]. */
fun ComposeTestRule.shown(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** The system back key. */
fun AndroidComposeTestRule<*, MainActivity>.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Taps the bottom navigation entry [label]. */
fun ComposeTestRule.tab(label: String) {
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/** The activity's own model, as the app created it. */
val AndroidComposeTestRule<*, MainActivity>.model: StudyModel
    get() = ViewModelProvider(activity)[StudyModel::class.java]

/**
 * Test-only full access (the one way past the purchase check, and only in tests): the activity's
 * model is replaced by one that is handed an AccessSource granting every product; the recreated
 * activity takes it from the kept ViewModelStore.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.grantFullAccess() {
    val owner = activity
    owner.viewModelStore.clear()
    ViewModelProvider(owner, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = StudyModel(owner.application, "study-v1", QaAccessSource(owner)) as T
    })[StudyModel::class.java]
    activityRule.scenario.recreate()
    waitForIdle()
}

/**
 * A process restart: the activity comes back with the app's own model rebuilt from the saved
 * preferences, [wipe] first clearing them.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.restart(wipe: Boolean = false) {
    val names = model.progressPreferenceNames()
    runOnUiThread {
        activity.viewModelStore.clear()
        if (wipe) names.forEach { activity.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
    }
    activityRule.scenario.recreate()
    waitForIdle()
}

/** Opens the convocation, then the specialty [name], on the screens. */
fun AndroidComposeTestRule<*, MainActivity>.openSpecialty(name: String) {
    tap(model.convocations.first().name)
    tap(name)
}
