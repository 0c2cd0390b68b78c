/*
 * Draws the three screens that lead into study: the convocation list, the specialties of the
 * chosen convocation and the chosen specialty's home. Each is a LazyColumn that reads StudyModel
 * and turns taps into model calls. HomeScreen keeps two pieces of local dialog state: the exam
 * kind whose duration is being chosen, and a start that runGuarded can leave waiting while another
 * test runs. The user can then replace that test or go back to it. startExam maps each ExamKind to
 * the model call that begins it.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvavia.rtveprep.ComposableSingletonsScreensHome as Labels

// The first screen: one card per convocation.
@Composable
internal fun ConvocationsScreen(model: StudyModel) {
    // Items are keyed by id, and Compose requires keys to be unique within one list, so every
    // convocation needs its own id.
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Fixed texts come from the Labels object as ready-made composable content.
        item(content = Labels.chooseHeading)
        items(model.convocations, key = { it.id }) { convocation ->
            Card(onClick = { model.selectConvocation(convocation.id) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(convocation.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(convocation.subtitle)
                    Text(convocation.status, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        item(content = Labels.disclaimerText)
    }
}

// The specialties of the chosen convocation; one that is not available yet cannot be chosen.
@Composable
internal fun SpecialtiesScreen(model: StudyModel, speech: SpeechPlayer) {
    val convocation = model.convocation
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Heading(convocation.name, "Elige tu especialidad.") }
        item(content = Labels.trialNotice)
        items(convocation.specialties, key = { it.id }) { specialty ->
            val select = remember(specialty) { SpecialtySelectAction(speech, model, specialty) }
            // A specialty that is not available gets a disabled card.
            Card(onClick = select, enabled = specialty.available, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(specialty.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("${specialty.topicCount} temas en la app · ${specialty.officialCount} en el programa oficial")
                    Text(specialty.examRule, style = MaterialTheme.typography.bodySmall)
                    Text(
                        when {
                            // Availability is checked first, so an unavailable specialty never
                            // shows as unlocked or with a price.
                            !specialty.available -> model.comingSoonText
                            model.specialtyUnlocked(specialty) -> "Desbloqueada"
                            else -> "Demo gratuita · desbloqueo ${specialty.plannedPrice}"
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // Shown only when the convocation has a pack. The count is the size of its specialty set,
        // so three ids read "desbloquea 3 especialidades".
        convocation.pack?.let { pack ->
            item { Notice("${pack.name} · ${pack.plannedPrice}: desbloquea ${pack.specialtyIds.size} especialidades de esta convocatoria.") }
        }
        // Blank notices are left out instead of drawn as empty text.
        listOf(convocation.editorialNotice, convocation.legalNotice).filter { it.isNotBlank() }.forEach { text ->
            item { Text(text, style = MaterialTheme.typography.bodySmall) }
        }
        item(content = Labels.progressText)
        // The download notice appears only in the web edition.
        if (isWebEdition()) item(content = Labels.downloadNotice)
        item { TextButton(onClick = { model.navigate("convocations") }, content = Labels.changeExamText) }
    }
}

// Home of the chosen specialty: today's figures, reviews, practice and exam simulations.
@Composable
internal fun HomeScreen(model: StudyModel) {
    val specialty = model.specialty
    val exam = specialty.exam
    // The exam whose duration is being chosen, and a start waiting while another test runs.
    var durationFor by remember { mutableStateOf<ExamKind?>(null) }
    // The State object is kept alongside the delegate so that runGuarded can receive it and set
    // the waiting start itself.
    val waitingState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var waiting by waitingState
    // True only when a quiz exists and has not ended; with no quiz this is false.
    val running = model.quiz?.ended == false
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Heading(specialty.name, model.convocation.name) }
        item {
            val cards = model.cardSummary
            val today = model.todayActivity
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${model.dueQuestions.size} preguntas para repasar hoy", fontWeight = FontWeight.Bold)
                    Text("Tarjetas: ${cards.due} pendientes · ${cards.fresh} nuevas · ${cards.total} en total")
                    Text("${model.retainedCount} preguntas retenidas")
                    Text("Racha: ${model.streak} días · Hoy: ${today.questions} preguntas, ${today.sections.size} apartados, ${today.cards} tarjetas")
                    Text("Objetivo de hoy: ${model.plan.recommendedQuestions} preguntas", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        if (running) item { Button(onClick = { model.resumeQuiz() }, modifier = Modifier.fillMaxWidth(), content = Labels.continueCurrentText) }
        item { Button(onClick = { model.navigate("topics") }, modifier = Modifier.fillMaxWidth(), content = Labels.browseSyllabusText) }
        // Review is disabled while nothing is due.
        item {
            Button(
                onClick = { runGuarded(model, waitingState) { model.startReview() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = model.dueQuestions.isNotEmpty(),
                content = Labels.startReviewText,
            )
        }
        item { OutlinedButton(onClick = { model.openDueCards() }, modifier = Modifier.fillMaxWidth(), content = Labels.pendingCardsText) }
        item(content = Labels.practiceHeading)
        item { OutlinedButton(onClick = { runGuarded(model, waitingState) { model.startWeakPractice() } }, modifier = Modifier.fillMaxWidth(), content = Labels.weakTopicsText) }
        item { OutlinedButton(onClick = { runGuarded(model, waitingState) { model.startNewQuestions() } }, modifier = Modifier.fillMaxWidth(), content = Labels.newOnlyText) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip whose level equals model.levelFilter is drawn as selected.
                listOf(PracticeSelect.ALL_LEVELS to "Todos", PracticeSelect.LITERAL to "Literal", PracticeSelect.APPLIED to "Aplicación").forEach { (level, label) ->
                    FilterChip(selected = model.levelFilter == level, onClick = { model.setLevel(level) }, label = { Text(label) })
                }
            }
        }
        item(content = Labels.levelFilterText)
        item { Heading("Simulacros", specialty.examRule) }
        // The Choice kind is listed only when the exam mode is "choice"; the other kinds are
        // always listed.
        ExamKind.entries.filter { it != ExamKind.Choice || exam.mode == "choice" }.forEach { kind ->
            item {
                // A tap only opens the duration dialog; the exam starts from that dialog.
                OutlinedButton(onClick = { durationFor = kind }, modifier = Modifier.fillMaxWidth()) {
                    when (kind) {
                        ExamKind.Practice -> Text("Práctica de ${exam.practiceCount} preguntas")
                        // Integer arithmetic: 100 questions at 10 percent give 10 reserves, and 25
                        // at 10 give 250 / 100 = 2.
                        ExamKind.Reserves -> Text("Práctica de ${exam.practiceCount} + ${exam.practiceCount * exam.reservePercent / 100} reservas")
                        ExamKind.Minimum -> Text("Práctica corta de ${exam.minimumCount} preguntas")
                        ExamKind.Choice -> Labels.formatChoiceText(this)
                    }
                }
            }
        }
        if (!model.hasFullAccess) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Notice("Estás usando la demo: el primer tema y ${specialty.demoQuestionCount} preguntas. Los simulacros necesitan el acceso completo.")
                    Button(onClick = { model.navigate("unlock") }, modifier = Modifier.fillMaxWidth()) { Text("Desbloquear ${specialty.name}") }
                }
            }
        }
        item(content = Labels.demoContentText)
    }
    // Confirming clears durationFor before starting through runGuarded, so this dialog closes even
    // when the waiting dialog then takes its place. Cancelling or dismissing starts nothing.
    durationFor?.let { kind ->
        AlertDialog(
            onDismissRequest = { durationFor = null },
            title = Labels.simulationDurationText,
            text = {
                Column {
                    // Each duration is one row. Tapping the whole row or its radio button both
                    // call chooseExamMinutes, and the check mark follows model.examMinutes.
                    ExamTimer.durationsMinutes.forEach { minutes ->
                        Row(
                            Modifier.fillMaxWidth().selectable(model.examMinutes == minutes) { model.chooseExamMinutes(minutes) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = model.examMinutes == minutes, onClick = { model.chooseExamMinutes(minutes) })
                            Text(ExamTimer.label(minutes))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { durationFor = null; runGuarded(model, waitingState) { startExam(model, kind) } }, content = Labels.startText) },
            dismissButton = { TextButton(onClick = { durationFor = null }, content = Labels.cancelText) },
        )
    }
    // "Replace" clears the waiting start and runs it, "Continue" clears it and resumes the running
    // quiz, and dismissing drops it without starting anything.
    waiting?.let { start ->
        AlertDialog(
            onDismissRequest = { waiting = null },
            title = Labels.testInProgressText,
            text = Labels.replaceHintText,
            confirmButton = { TextButton(onClick = { waiting = null; start() }, content = Labels.replaceText) },
            dismissButton = { TextButton(onClick = { waiting = null; model.resumeQuiz() }, content = Labels.continueText) },
        )
    }
}

// Without full access the model sends every exam to the unlock screen.
private fun startExam(model: StudyModel, kind: ExamKind) = when (kind) {
    // Reserves differs from Practice only in the true flag.
    ExamKind.Practice -> model.startExam(false)
    ExamKind.Reserves -> model.startExam(true)
    // The short practice passes the specialty's minimumCount as the question count.
    ExamKind.Minimum -> model.startExam(false, count = model.specialty.exam.minimumCount)
    ExamKind.Choice -> model.startElectronicsExam()
}
