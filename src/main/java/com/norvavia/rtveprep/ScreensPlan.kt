/*
 * Renders the study plan from StudyModel: the plan, exam day, daily goal, streak, today's
 * activity, suggested topics and topic stats. Choices go back through chooseExamDay and
 * chooseDailyGoal. Two dialogs depend on saveable flags. One is a date picker that converts
 * between epoch days and the picker's milliseconds. The other is a time picker that stores the
 * reminder time in Reminders, which reschedules the alarm at once. planLines turns a PlanResult
 * into Spanish sentences chosen by its mode.
 */
package com.norvavia.rtveprep

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The study plan: exam date, daily goal, the day's figures, streak, suggestions, reminder and topics.
@Composable
internal fun PlanScreen(model: StudyModel) {
    val context = LocalContext.current
    // rememberSaveable keeps an open picker open across configuration changes such as rotation.
    var pickDate by rememberSaveable { mutableStateOf(false) }
    var pickTime by rememberSaveable { mutableStateOf(false) }
    // Reminders keeps the time in preferences, which Compose does not observe: the label is state here.
    var reminder by remember { mutableStateOf(ReminderTime.label(Reminders.hour(context), Reminders.minute(context))) }
    // The answer changes nothing: without the permission Android simply does not show the reminder.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val plan = model.plan
    val today = model.todayActivity

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Heading("Tu plan de estudio", "Reparte el temario hasta el examen y mantén el ritmo cada día.") }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Fecha del examen", fontWeight = FontWeight.Bold)
                    val day = model.examDay
                    // examDay is an epoch day, so day 0 shows "1 de enero de 1970", with month
                    // names from the Spanish locale.
                    Text(day?.let { LocalDate.ofEpochDay(it).format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es", "ES"))) } ?: "Sin fecha")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { pickDate = true }) { Text(if (day == null) "Elegir fecha" else "Cambiar fecha") }
                        // Removing the date passes null, which leaves the plan without an exam
                        // date.
                        if (day != null) TextButton(onClick = { model.chooseExamDay(null) }, content = ComposableSingletonsScreensHome.removeDateText)
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Meta diaria de preguntas", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per goal in StudyPlan.dailyGoals; a chip is selected when its goal
                    // equals model.dailyGoal.
                    StudyPlan.dailyGoals.forEach { goal ->
                        FilterChip(selected = model.dailyGoal == goal, onClick = { model.chooseDailyGoal(goal) }, label = { Text("$goal") })
                    }
                }
            }
        }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Hoy toca", fontWeight = FontWeight.Bold)
                    planLines(plan).forEach { Text(it) }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // days() picks the singular only for exactly 1.
                Text("Racha: ${days(model.streak)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("Hoy: ${today.questions} preguntas · ${today.sections.size} apartados leídos · ${today.cards} tarjetas")
            }
        }
        val suggestions = model.suggestedTopics
        // The heading is added only when there is at least one suggestion.
        if (suggestions.isNotEmpty()) item { Text("Por dónde reforzar", style = MaterialTheme.typography.titleLarge) }
        // Keys must be unique within one LazyColumn, so the prefix sets these apart from other
        // keys built from topic ids.
        items(suggestions, key = { "suggestion-${it.id}" }) { stat ->
            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Tema ${stat.id} · ${stat.title}", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = readAloudAction(model, stat), content = ComposableSingletonsScreensHome.readText)
                        // The topic is opened first and then the screen switches to "vitals",
                        // which App draws as CardsScreen.
                        TextButton(onClick = { model.openTopic(stat.id); model.navigate("vitals") }, content = ComposableSingletonsScreensHome.cardsText)
                        TextButton(onClick = openTopicAction(model, stat), content = ComposableSingletonsScreensHome.openTopicText)
                    }
                }
            }
        }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Recordatorio diario", fontWeight = FontWeight.Bold)
                    // Uses the local label, which the time dialog updates after saving.
                    Text("Te avisamos cada día a las $reminder.")
                    TextButton(onClick = { pickTime = true }, content = ComposableSingletonsScreensHome.changeTimeText)
                }
            }
        }
        item { Text("Tus temas", style = MaterialTheme.typography.titleLarge) }
        // The per-topic rows are added to the same LazyColumn here.
        itemsIndexedPlanItem(model.topicStats, model)
    }

    if (pickDate) {
        // The picker works in UTC midnights; an epoch day times a day's millis is exactly that.
        val state = rememberDatePickerState(initialSelectedDateMillis = model.examDay?.let { it * LearningCore.DAY })
        // Confirming with no selected date only closes the dialog. Otherwise floorDiv turns millis
        // back into an epoch day, so 19000 × 86400000 gives 19000 again, and a negative millis
        // value still lands on the earlier day.
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { model.chooseExamDay(Math.floorDiv(it, LearningCore.DAY)) }
                    pickDate = false
                }, content = ComposableSingletonsScreensHome.examDateSaveText)
            },
            dismissButton = { TextButton(onClick = { pickDate = false }, content = ComposableSingletonsScreensHome.examDateCancelText) },
        ) { DatePicker(state) }
    }
    if (pickTime) {
        // The picker starts at the stored time in 24-hour form.
        val state = rememberTimePickerState(Reminders.hour(context), Reminders.minute(context), is24Hour = true)
        // Saving stores the time and reschedules the alarm through Reminders.setTime, refreshes
        // the label and closes the dialog. Only then, on Android 13 or later and without the
        // permission, does it ask for POST_NOTIFICATIONS.
        AlertDialog(
            onDismissRequest = { pickTime = false },
            title = ComposableSingletonsScreensHome.reminderTimeText,
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(onClick = {
                    Reminders.setTime(context, state.hour, state.minute)
                    reminder = ReminderTime.label(state.hour, state.minute)
                    pickTime = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }, content = ComposableSingletonsScreensHome.reminderSaveText)
            },
            dismissButton = { TextButton(onClick = { pickTime = false }, content = ComposableSingletonsScreensHome.reminderCancelText) },
        )
    }
}

/**
 * Used by the plan lines as well. planLines prints a null daysLeft as 0, which gives "0 días".
 */
private fun days(n: Int) = if (n == 1) "1 día" else "$n días"

// The figures of the plan, one wording per mode of StudyPlan.compute.
private fun planLines(plan: PlanResult): List<String> = when (plan.mode) {
    "sin-fecha" -> listOf(
        "Sin fecha de examen: ${plan.sectionsPerDay} apartados al día para leer el temario en 60 días.",
        "${plan.questionsPerDay} preguntas al día, según tu meta.",
    )
    "pasado" -> listOf("La fecha del examen ya ha pasado. Elige una nueva para recalcular el plan.")
    "examen" -> listOf("El examen es hoy. Repasa lo esencial con calma y confía en lo que has estudiado.")
    "repaso" -> listOf(
        "Quedan ${days(plan.daysLeft ?: 0)}: todos son de repaso.",
        "Practica ${plan.recommendedQuestions} preguntas al día y repasa tus tarjetas.",
    )
    else -> listOf(
        "Quedan ${days(plan.daysLeft ?: 0)}: ${plan.studyDays} de estudio y ${plan.reviewDays} de repaso.",
        "Te faltan ${plan.sectionsLeft} apartados por leer y ${plan.questionsLeft} preguntas por ver.",
        "Cada día de estudio: ${plan.sectionsPerDay} apartados y ${plan.questionsPerDay} preguntas nuevas.",
        "Recomendado: ${plan.recommendedQuestions} preguntas al día.",
    )
}
