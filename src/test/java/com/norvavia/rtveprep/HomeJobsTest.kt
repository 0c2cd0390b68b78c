/*
 * Drives the real MainActivity under Robolectric on a 411×891 dp screen, mixing taps on visible
 * Spanish labels with direct calls on the shared study model, then checking the model's screen,
 * quiz and progress. The tests cover progress kept per specialty, spaced review built from wrong
 * answers, level-filtered practice, and the prompt that guards a running test. They also cover the
 * unlock gate for exams, exams with reserves or a choice of questions, and a timed exam whose
 * saved start is pushed past its limit. Model changes made outside the UI are wrapped in
 * runOnUiThread.
 */
package com.norvavia.rtveprep

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val informatica = "Técnico/a de Informática"
    private val electronica = "Técnico/a de Electrónica"
    /**
     * A getter rather than a stored value, so each use reads rule.model afresh instead of holding
     * the instance seen at construction.
     */
    private val model get() = rule.model

    @Test
    fun eachSpecialtyKeepsItsOwnProgressAndAnUnavailableOneCannotBeChosen() {
        rule.openSpecialty(informatica)
        assertEquals("home", model.screen)
        // The id of the first section of the first topic, marked read below without going through
        // the reader.
        val read = model.topics.first().sections.first().id
        rule.runOnUiThread { model.toggleRead(read) }
        rule.back()
        // Back on the specialty list, the coming-soon text shows that at least one specialty is
        // not available yet.
        rule.node(model.comingSoonText).assertExists()
        // Tapping an unavailable specialty must leave the screen on "specialties" and select
        // nothing.
        rule.tap("Técnico/a Comercial")
        assertEquals("specialties", model.screen)
        rule.tap(electronica)
        // Electrónica opens with its own id and an empty read set, so the mark made under
        // Informática did not leak across.
        assertEquals("electronica" to emptySet<String>(), model.specialty.id to model.readIds)
        rule.back()
        rule.tap(informatica)
        // Returning to Informática brings back exactly the one section marked earlier.
        assertEquals(setOf(read), model.readIds)
    }

    @Test
    fun wrongAnswersComeBackInASpacedReview() {
        rule.openSpecialty(informatica)
        // With no wrong answers yet, the review button is disabled.
        rule.node("Empezar repaso · hasta 15 preguntas").assertIsNotEnabled()
        rule.runOnUiThread {
            model.startTopicTest(1)
            val quiz = model.quiz!!
            // (correct + 1) % 4 always names another of the four options (for example, correct 3
            // gives 0), so every question is answered wrongly. quizPosition(i) moves to question i
            // first so each answer lands on its own question.
            model.quizQuestions(quiz).forEachIndexed { i, q -> model.quizPosition(i); model.answer((q.correct + 1) % 4) }
            model.finishQuiz()
            model.navigate("home")
        }
        rule.tap("Empezar repaso · hasta 15 preguntas")
        assertEquals("Repaso espaciado · hasta 15 preguntas", model.quiz!!.title)
        // Compared as sets, so the review must hold every wrong id and nothing else, whatever its
        // order.
        assertEquals(model.wrongIds, model.quiz!!.ids.toSet())
    }

    @Test
    fun practiceFollowsTheLevelFilterAndAsksBeforeReplacingARunningTest() {
        rule.openSpecialty(informatica)
        rule.tap("Literal")
        rule.tap("Solo preguntas nuevas · 20")
        val fresh = model.quizQuestions(model.quiz!!)
        // isNotEmpty is checked because all() is true on an empty list. Every new question must be
        // of level "literal" and accessible.
        assertTrue(fresh.isNotEmpty() && fresh.all { it.level == "literal" && model.questionAccessible(it) })
        rule.tab("Inicio")
        // "Continuar el actual" resumes the running quiz instead of replacing it.
        rule.tap("Continuar el actual")
        assertEquals("quiz", model.screen)
        rule.tab("Inicio")
        rule.tap("Practicar mis temas débiles · 20 preguntas")
        // Starting another practice while a quiz runs raises the confirmation dialog, and
        // "Sustituir" swaps in the weak-topics quiz.
        rule.onNodeWithText("Hay un test en curso").assertExists()
        rule.tap("Sustituir")
        assertTrue(model.quiz!!.title.startsWith("Temas débiles"))
    }

    @Test
    fun anExamWithoutFullAccessLeadsToUnlock() {
        rule.openSpecialty(informatica)
        rule.tap("Práctica de 20 preguntas")
        rule.tap("Empezar")
        // Without full access, starting the practice exam sends the user to the unlock screen
        // instead of a quiz.
        assertEquals("unlock", model.screen)
    }

    @Test
    fun withFullAccessAnExamWithReservesAndAChoiceExamRunToResults() {
        rule.grantFullAccess()
        rule.openSpecialty(informatica)
        rule.tap("Práctica de 20 + 2 reservas")
        rule.tap("Empezar")
        // The two reserves are part of the quiz's ids but are left out of the 20 scored questions.
        assertEquals(22 to 20, model.quiz!!.ids.size to model.quiz!!.scoredCount)
        rule.tap("Finalizar y corregir")
        rule.tap("Sí, finalizar")
        rule.node("Reservas:", substring = true).assertExists()
        rule.back()
        rule.back()
        rule.tap(electronica)
        rule.tap("Formato con elección de preguntas")
        rule.tap("Empezar")
        val exam = model.specialty.exam
        // The choice format marks the quiz with chooseTen, and finishing stays disabled until
        // enough questions are discarded.
        assertTrue(model.quiz!!.chooseTen)
        rule.node("Finalizar y corregir").assertIsNotEnabled()
        // Discards choicePoolCount − retainCount questions, taken straight after the mandatory
        // block. For example, with a pool of 5 and 3 retained, positions mandatoryCount and
        // mandatoryCount + 1 are discarded.
        repeat(exam.choicePoolCount - exam.retainCount) { i ->
            rule.runOnUiThread { model.quizPosition(exam.mandatoryCount + i) }
            rule.tap("Descartar esta pregunta")
        }
        rule.tap("Finalizar y corregir")
        rule.tap("Sí, finalizar")
        // The saved result keeps only the mandatory and the retained questions, not the discarded
        // ones.
        assertEquals(exam.mandatoryCount + exam.retainCount, model.history.first().questionIds.size)
        rule.onNodeWithText("Resultado").assertExists()
    }

    @Test
    fun aTimedChoiceExamLeftRunningPastItsTimeIsCorrectedOnReturn() {
        rule.grantFullAccess()
        rule.openSpecialty(electronica)
        rule.tap("Formato con elección de preguntas")
        rule.tap("60 min")
        rule.tap("Empezar")
        rule.node("restantes", substring = true).assertExists()
        // The hour passes while the app is away: the saved exam started 61 minutes ago.
        val prefs = rule.activity.getSharedPreferences("study-v1-${model.specialty.progressNamespace}", Context.MODE_PRIVATE)
        val saved = JSONObject(prefs.getString("quiz", "")!!)
        // Moves startedAt back by 61 × 60 000 = 3 660 000 ms, one minute past the 60-minute limit.
        // commit() writes at once so the altered quiz is already stored for the next step.
        prefs.edit().putString("quiz", saved.put("startedAt", saved.getLong("startedAt") - 61 * 60_000L).toString()).commit()
        rule.grantFullAccess()
        val quiz = model.quiz!!
        // After the call above, the model is expected to hold the quiz as ended and timed out,
        // with a timed-out entry in the history.
        assertTrue(quiz.ended && quiz.timedOut && model.history.first().timedOut)
        // The discards never made by hand are filled in on timeout: exactly pool minus retained
        // questions are excluded.
        assertEquals(model.specialty.exam.choicePoolCount - model.specialty.exam.retainCount, quiz.excluded.size)
        rule.runOnUiThread { model.resumeQuiz() }
        rule.node("tiempo agotado", substring = true).assertExists()
    }
}
