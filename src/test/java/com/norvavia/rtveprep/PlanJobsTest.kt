/*
 * Exercises the Plan tab of MainActivity under Robolectric. Every test first calls openPlan, which
 * grants full access, selects the rtve-2026 convocation and the Informática role on the UI thread,
 * waits for idle, and then opens the tab. One test checks the daily figures derived from an exam
 * date and a question goal, along with changing and removing the date. Others check that
 * suggestion-card buttons and a plan row open the reader, cards, the topic or a 10-question test.
 * A last test follows a reminder from the time picker through the scheduled alarm and its
 * notification to an activity opened on the plan.
 */
package com.norvavia.rtveprep

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlanJobsTest {
    /**
     * The application context, whose AlarmManager and NotificationManager shadows are inspected in
     * the reminder test.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openPlan() {
        compose.grantFullAccess()
        compose.runOnUiThread {
            compose.model.selectConvocation("rtve-2026")
            compose.model.selectRole("informatica")
        }
        // Waits so the selections are applied before the Plan tab is opened.
        compose.waitForIdle()
        compose.tab("Plan")
    }

    /**
     * Builds a card heading such as "Tema 2 · <title>". first throws if no topic has that id.
     */
    private fun title(id: Int) = compose.model.topics.first { it.id == id }.let { "Tema ${it.id} · ${it.title}" }

    // The button [label] of the suggestion card for topic [id].
    private fun suggestion(id: Int, label: String) {
        compose.node(title(id))
        // Matches the label whose parent also holds the topic heading, so the same button on
        // another card is not clicked.
        compose.onNode(hasText(label) and hasParent(hasAnyChild(hasText(title(id))))).performClick()
        compose.waitForIdle()
    }

    @Test
    fun examDateAndGoalGiveThePlanFigures() {
        openPlan()
        val model = compose.model
        val today = model.today()
        compose.runOnUiThread {
            model.topics.first().sections.forEach { model.toggleRead(it.id) }
            // Marks every section of topic 1 as read and sets the exam 40 epoch days after today.
            model.chooseExamDay(today + 40)
        }
        // Sets the daily goal of 30 questions.
        compose.tap("30")
        // Sections still to read: all sections minus those of topic 1, already read above.
        val sections = model.topics.sumOf { it.sections.size } - model.topics.first().sections.size
        val questions = model.questions.size
        // The expected text splits the 40 days into 33 study days and 7 review days, and new
        // questions are spread over the 33, rounding up. For example, 500 questions give
        // ceil(15.15) = 16 a day.
        val perDay = ceil(questions / 33.0).toInt()
        compose.node("Quedan 40 días: 33 de estudio y 7 de repaso.").assertExists()
        compose.node("Cada día de estudio: ${ceil(sections / 33.0).toInt()} apartados y $perDay preguntas nuevas.").assertExists()
        // The recommendation is the larger of the goal (30) and the new questions needed per day.
        compose.node("Recomendado: ${maxOf(30, perDay)} preguntas al día.").assertExists()
        // Topic 1 is read through; the others show the 0 % of nothing read.
        compose.node("100 % leído · sin practicar").assertExists()
        compose.node("0 % leído · sin practicar").assertExists()

        // The picker opens on the chosen month; a neighbouring day of that month is picked there.
        val exam = LocalDate.ofEpochDay(today + 40)
        // Takes the next day unless the exam falls on the last day of its month, then the previous
        // one, so the pick stays in the month the picker opens on. For example, an exam on the
        // 31st gives the 30th.
        val picked = if (exam.plusDays(1).month == exam.month) exam.plusDays(1) else exam.minusDays(1)
        compose.tap("Cambiar fecha")
        // The picker's day cells are matched in their English "MMMM d, yyyy" form, as a substring
        // of their text.
        compose.tap(picked.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)
        compose.tap("Guardar")
        assertEquals(picked.toEpochDay(), model.examDay)
        compose.node(picked.format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es", "ES")))).assertExists()
        compose.tap("Quitar fecha")
        assertEquals(null, model.examDay)
        // Without a date, reading is paced over 60 days, rounding up.
        compose.node("Sin fecha de examen: ${ceil(sections / 60.0).toInt()} apartados al día para leer el temario en 60 días.").assertExists()
        compose.node("30 preguntas al día, según tu meta.").assertExists()
    }

    @Test
    fun suggestionsOpenReaderCardsAndTopic() {
        openPlan()
        val model = compose.model
        suggestion(2, "Leer")
        // "Leer" opens the reader on topic 2.
        assertEquals("reader" to 2, model.screen to model.topicId)
        compose.tab("Plan")
        suggestion(3, "Tarjetas")
        // "Tarjetas" opens the "vitals" screen with a deck titled after topic 3.
        assertEquals("vitals" to "Tarjetas · Tema 3", model.screen to model.cardDeckTitle)
        compose.tab("Plan")
        suggestion(1, "Abrir tema")
        assertEquals("topic" to 1, model.screen to model.topicId)
    }

    @Test
    fun planRowStartsTenQuestionTopicTest() {
        openPlan()
        // The row button starts a 10-question test on topic 1, checked by the title prefix below.
        compose.tap("📝 10 preguntas")
        val quiz = compose.model.quiz!!
        assertEquals("quiz", compose.model.screen)
        assertEquals(10, quiz.ids.size)
        // The title is passed as the failure message so a wrong title is shown if the check fails.
        assertTrue(quiz.title, quiz.title.startsWith("Test · Tema 1"))
    }

    @Test
    fun reminderTimeSchedulesAlarmWhoseNotificationOpensThePlan() {
        openPlan()
        compose.tap("Cambiar hora")
        // Picks 7 o'clock on the time picker through its content description.
        compose.onNode(hasContentDescription("7 hours")).performClick()
        compose.tap("Guardar")
        compose.node("Te avisamos cada día a las 07:00.").assertExists()
        // Saving the time requests POST_NOTIFICATIONS from the activity.
        val requested = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(requested.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // Exactly one alarm must exist, set to the next 07:00 in the system zone as computed by
        // ReminderTime.nextTrigger.
        assertEquals(ReminderTime.nextTrigger(System.currentTimeMillis(), 7, 0, ZoneId.systemDefault()), alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        // Running the main looper lets the fired alarm post its notification before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The notification's intent is replayed into a new MainActivity, whose model must open on
        // "plan".
        val intent = shadowOf(app).nextStartedActivity
        val opened = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("plan", ViewModelProvider(opened.get())[StudyModel::class.java].screen)
        // A second activity left alive keeps its composition registered and stops later tests from idling.
        opened.pause().stop().destroy()
    }
}
