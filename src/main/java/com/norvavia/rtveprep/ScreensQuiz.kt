/*
 * Compose screens for taking a quiz session, reviewing its results and viewing study progress.
 * Quiz reads the active session from StudyModel.quiz and redraws from whatever the model holds.
 * Every change (answering, checking, moving, discarding, finishing) goes through a model call, so
 * the screen keeps only dialog visibility and the ticking clock as local state. An ended session
 * shows a results list; an open one shows the current question, an optional countdown, navigation
 * and two dialogs. Explanation is shared by the learning-mode feedback and the review cards, and
 * Progress lists counts per topic and past attempts.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Shows the explanation, the reasons each wrong option is rejected, and links to the question's
 * sources. A Base legal or Desarrollo button appears only when the model returns a target for it.
 * The fallback topic link appears only when neither target exists and the caller passes
 * showTopicLink.
 */
@Composable
private fun Explanation(question: Question, model: StudyModel, showTopicLink: Boolean) {
    Text(question.explanation)
    // Rationales are read by the same index as options, so a size mismatch hides the whole block
    // rather than pairing the wrong text. For example, 4 options and 3 rationales show nothing
    // here.
    if (question.rationales.size == question.options.size) {
        Text("Por qué se descartan las otras opciones", fontWeight = FontWeight.SemiBold)
        question.options.indices.forEach { index ->
            if (index != question.correct) {
                Text(
                    "${question.options[index]}: ${question.rationales[index]}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    // Only whether each target exists is used here; the click passes true for the legal basis and
    // false for the section.
    val hasLegal = model.legalTarget(question) != null
    val hasSection = model.sectionTarget(question) != null
    if (hasLegal || hasSection) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (hasLegal) {
                OutlinedButton(onClick = { model.openQuestionSource(question, true) }) {
                    Text("Base legal")
                }
            }
            if (hasSection) {
                OutlinedButton(onClick = { model.openQuestionSource(question, false) }) {
                    Text("Desarrollo")
                }
            }
        }
    } else if (showTopicLink) {
        // Uses the same call as the Desarrollo button (false) even though no section target was
        // found.
        TextButton(onClick = { model.openQuestionSource(question, false) }) {
            Text("Releer el desarrollo del tema ${question.topicId}")
        }
    }

    if (question.sourceUrl.isNotBlank()) {
        // The context is read during composition because the click lambda cannot read a
        // CompositionLocal.
        val context = LocalContext.current
        TextButton(onClick = { openUrl(context, question.sourceUrl) }) { Text("Abrir fuente") }
    }
}

/**
 * Renders the active quiz session, or its results once it has ended, and nothing when no session
 * exists.
 */
@Composable
fun Quiz(model: StudyModel) {
    val session = model.quiz ?: return
    // The resolved question list is cached per session id and id list, so answering or moving
    // reuses it and a new or reshuffled session rebuilds it.
    val questions = remember(session.id, session.ids) { model.quizQuestions(session) }
    // Dialog visibility lives only in this composition, not in the session, so it is lost when the
    // screen leaves composition.
    var showFinish by remember { mutableStateOf(false) }
    var showIndex by remember { mutableStateOf(false) }

    if (session.ended) {
        // The main score covers only the scored questions; reserves are counted separately further
        // down.
        val scored = model.scoredQuestions(session)
        val score = StudyCore.score(scored, session.answers)
        // Groups are cached for the ended session; toSortedMap orders the topic rows by topicId.
        val byTopic = remember(session.id, session.ended) {
            scored.groupBy { it.topicId }.toSortedMap()
        }
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { Heading("Resultado", session.title) }
            item {
                Card {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "${score.points.format()} / ${score.total}",
                            style = MaterialTheme.typography.displaySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text("${score.correct} aciertos · ${score.wrong} errores · ${score.blank} en blanco")
                        // The threshold line appears only for totals of 40, 50 or 60. Integer
                        // division gives the shown mark, for example 50 gives 25/50. Whether it
                        // counts as passed comes from score.passed, not from half.
                        if (score.total in listOf(40, 50, 60)) {
                            val half = score.total / 2
                            Text(
                                if (score.passed) "Umbral de práctica superado (${half}/${score.total})"
                                else "Por debajo del umbral de práctica (${half}/${score.total})"
                            )
                        }
                        // The time line is skipped when the elapsed value is zero or negative.
                        val elapsed = ExamTimer.elapsedMs(
                            session.startedAt,
                            session.endedAt,
                            session.durationMs
                        )
                        if (elapsed > 0) {
                            Text(
                                "Tiempo empleado: ${ExamTimer.spent(elapsed)}" +
                                    if (ExamTimer.timed(session.durationMs)) {
                                        " de ${ExamTimer.label((session.durationMs / ExamTimer.MINUTE).toInt())}"
                                    } else {
                                        ""
                                    } +
                                    if (session.timedOut) " · tiempo agotado, corregido automáticamente" else ""
                            )
                        }
                        Text(
                            "Puntuación = aciertos − errores/3. Resultado didáctico; no acredita superar la prueba oficial.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // Questions past scoredCount are reserves. For example, 65 questions with scoredCount
            // 60 score the last 5 here, apart from the main result.
            if (questions.size > session.scoredCount) {
                item {
                    val reserve = StudyCore.score(questions.drop(session.scoredCount), session.answers)
                    Notice(
                        "Reservas: ${reserve.correct} aciertos, ${reserve.wrong} errores y ${reserve.blank} en blanco. " +
                            "No se suman al resultado principal. Esta modalidad practica reservas; no simula anulaciones del comité."
                    )
                }
            }
            item {
                Notice(
                    if (session.learning) {
                        "Sesión de aprendizaje: la corrección inmediata sirve para aprender, no para estimar una nota de examen. Revisa las preguntas programadas otro día."
                    } else {
                        "Resultado de práctica. Las respuestas sin autovaloración de confianza quedan para revisión; este resultado no mide por sí solo retención."
                    }
                )
            }
            item {
                Text("Por temas", style = MaterialTheme.typography.titleLarge)
            }
            // One line per topic in sorted order, counting correct answers against that topic's
            // scored questions.
            items(byTopic.keys.toList()) { topicId ->
                val topicQuestions = byTopic.getValue(topicId)
                val topicScore = StudyCore.score(topicQuestions, session.answers)
                Text("Tema $topicId · ${topicScore.correct}/${topicQuestions.size} aciertos")
            }
            item { Button(onClick = { model.navigate("home") }) { Text("Volver al inicio") } }
            item {
                Text("Revisión de preguntas", style = MaterialTheme.typography.titleLarge)
            }
            // Items are keyed by question id so each review row keeps its identity. The lambda
            // from QuizItemContent is called with the item scope and index.
            itemsIndexed(questions, key = { _, q -> q.id }) { index, _ ->
                QuizItemContent(questions, session, model)(this, index)
            }
        }
        // Returns early so none of the in-progress layout below is built for an ended session.
        return
    }

    // The ticker runs only for timed sessions. Keying it on the session id restarts it for a new
    // session and cancels it when the composable leaves.
    val timed = ExamTimer.timed(session.durationMs)
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    if (timed) {
        LaunchedEffect(session.id) {
            while (true) {
                // Each second it refreshes now, which redraws the countdown, and lets the model
                // check the deadline.
                now = System.currentTimeMillis()
                model.checkTimer(now)
                // True when the quiz is gone or has ended, for example after checkTimer ends it,
                // which stops the loop.
                if (model.quiz?.ended != false) {
                    break
                }
                delay(1_000)
            }
        }
    }
    // The stored position is clamped into the list's range before indexing.
    val question = questions[session.position.coerceIn(0, questions.lastIndex)]
    // This is an original option index, not a display position, or null when blank.
    val selected = session.answers[question.id]
    // Each question starts scrolled to the top.
    val scrollState = key(session.id, question.id) { rememberScrollState() }
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Any position at or past scoredCount is marked as a reserve in the subtitle.
        Heading(
            session.title,
            "${session.position + 1}/${questions.size} · Tema ${question.topicId}" +
                if (session.position >= session.scoredCount) " · RESERVA" else ""
        )
        if (timed) {
            // A null remaining time is shown as zero.
            val remaining = ExamTimer.remainingMs(
                session.startedAt,
                session.durationMs,
                now
            ) ?: 0L
            // The clock turns to the error colour when under five ExamTimer minutes remain.
            val urgent = remaining < 5 * ExamTimer.MINUTE
            Text(
                "⏱ ${ExamTimer.clock(remaining)} restantes",
                color = if (urgent) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // Progress is answered count over every question, reserves included.
        LinearProgressIndicator(
            { session.answers.size.toFloat() / questions.size },
            Modifier.fillMaxWidth()
        )
        // Blanks are total minus excluded minus answered. For example, 70 questions, 10 excluded
        // and 45 answered show 15 en blanco.
        Text(
            "${session.answers.size} contestadas · ${questions.size - session.excluded.size - session.answers.size} en blanco. " +
                if (session.learning) "Comprueba cada respuesta para aprender." else "Se corrige al finalizar.",
            style = MaterialTheme.typography.bodySmall
        )
        // weight(1f) gives this scrolling column the leftover height, so the navigation row and
        // finish button below stay on screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(question.stem, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // optionOrder gives original indices in display order. Letters follow display
            // position, while answers are stored by original index. For example, with order [2, 0,
            // 1] the card labelled A shows options[2] and calls answer(2).
            model.optionOrder(session, question).forEachIndexed { displayIndex, originalIndex ->
                val option = question.options[originalIndex]
                // Options lock once the question is discarded or its answer has been checked.
                val enabled = question.id !in session.excluded && question.id !in session.checked
                OutlinedCard({ model.answer(originalIndex) }, Modifier.fillMaxWidth(), enabled = enabled, colors = CardDefaults.outlinedCardColors(containerColor = if (selected == originalIndex) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected == originalIndex,
                            { model.answer(originalIndex) },
                            enabled = enabled
                        )
                        // Char arithmetic turns display index 0, 1, 2 into A, B, C.
                        Text("${('A' + displayIndex)}. $option", Modifier.weight(1f))
                    }
                }
            }
            // Clearing is offered only when there is an answer and it has not been checked yet.
            TextButton(onClick = { model.answer(null) }, enabled = selected != null && question.id !in session.checked) {
                Text("Quitar respuesta")
            }

            // In learning mode the order is: select an answer, rate confidence, then check, after
            // which feedback replaces the controls.
            if (session.learning) {
                if (question.id !in session.checked) {
                    if (selected != null) {
                        Text("Antes de comprobar: ¿con qué confianza respondes?")
                        Column {
                            // The confidence value stored is the chip's position in this list, 0
                            // to 2.
                            listOf("He adivinado", "Tengo dudas", "Puedo explicarlo").forEachIndexed { index, label ->
                                FilterChip(
                                    selected = session.confidence[question.id] == index,
                                    onClick = { model.confidence(index) },
                                    label = { Text(label) }
                                )
                            }
                        }
                    }
                    // An answered question needs a confidence rating before it can be checked. A
                    // blank one can be checked at once to see the explanation.
                    Button(
                        onClick = { model.checkAnswer() },
                        Modifier.fillMaxWidth(),
                        enabled = selected == null || question.id in session.confidence
                    ) {
                        Text(if (selected == null) "No lo sé · mostrar explicación" else "Comprobar respuesta")
                    }
                } else {
                    Notice(
                        when {
                            // The feedback compares the stored original index with
                            // question.correct, so display shuffling does not affect it.
                            selected == question.correct -> "Respuesta correcta. Comprueba que puedes explicar el motivo."
                            selected == null -> "En blanco. Lee la explicación y prueba de nuevo tras una espera."
                            else -> "Respuesta incorrecta. Identifica qué razonamiento falló."
                        }
                    )
                    Text("Correcta: ${question.options[question.correct]}", fontWeight = FontWeight.Bold)
                    // showTopicLink is false here, so no fallback topic link appears during
                    // learning feedback.
                    Explanation(question, model, false)
                    Text(
                        "${question.reference} · ejercicio didáctico",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "La respuesta queda guardada. Los errores, blancos y aciertos sin seguridad siguen pendientes; un repaso inmediato no consolida retención.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // Exam mode gives no per-question feedback; correction happens only at finish.
                Text(
                    "Puedes revisar y cambiar las respuestas antes de finalizar. Salir conserva el test en curso" +
                        if (timed) "; el tiempo sigue corriendo." else ".",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Previous and next are disabled at the ends, keeping the position within
            // 0..lastIndex.
            TextButton(onClick = { model.quizPosition(session.position - 1) }, enabled = session.position > 0) { Text("Anterior") }
            TextButton(onClick = { showIndex = true }) { Text("Preguntas") }
            TextButton(
                onClick = { model.quizPosition(session.position + 1) },
                enabled = session.position < questions.lastIndex
            ) { Text("Siguiente") }
        }
        val exam = model.specialty.exam
        // In choose mode, choicePoolCount − retainCount questions of the pool after the mandatory
        // block must be discarded. For example, a pool of 15 with 10 retained needs 5 discards.
        if (session.chooseTen) {
            Text(
                "${session.excluded.size}/${exam.choicePoolCount - exam.retainCount} descartadas. " +
                    "Las ${exam.mandatoryCount} primeras son obligatorias; elige ${exam.retainCount} de la segunda sección."
            )
            // Positions in this half-open range are the discardable pool; the mandatory questions
            // before it never get the button.
            val optional = exam.mandatoryCount until (
                exam.mandatoryCount + exam.choicePoolCount
                )
            if (session.position in optional) {
                OutlinedButton(
                    onClick = { model.toggleExcluded() },
                    Modifier.fillMaxWidth(),
                    enabled = question.id in session.excluded || session.excluded.size < exam.choicePoolCount - exam.retainCount
                ) {
                    Text(
                        if (question.id in session.excluded) "Recuperar pregunta descartada"
                        else "Descartar esta pregunta"
                    )
                }
            }
        }
        Button(
            onClick = { showFinish = true },
            Modifier.fillMaxWidth(),
            enabled = !session.chooseTen || session.excluded.size == exam.choicePoolCount - exam.retainCount
        ) { Text(if (session.learning) "Finalizar aprendizaje" else "Finalizar y corregir") }
    }
    // Finishing goes through a confirmation. The dialog hides before finishQuiz, and the now-ended
    // session switches this composable to the results branch.
    if (showFinish) {
        AlertDialog(
            onDismissRequest = { showFinish = false },
            confirmButton = {
                TextButton(onClick = {
                    showFinish = false
                    model.finishQuiz()
                }) { Text("Sí, finalizar") }
            },
            dismissButton = {
                TextButton(onClick = { showFinish = false }) { Text("Continuar") }
            },
            title = { Text("¿Finalizar el test?") },
            text = {
                Text(
                    "Hay ${questions.size - session.excluded.size - session.answers.size} preguntas sin responder, incluidas las reservas si existen. Se puntuarán con cero. Después podrás leer todas las explicaciones."
                )
            }
        )
    }
    // The jump dialog lists every question, including reserves, and closes after moving.
    if (showIndex) {
        AlertDialog(
            onDismissRequest = { showIndex = false },
            confirmButton = { TextButton(onClick = { showIndex = false }) { Text("Cerrar") } },
            title = { Text("Ir a la pregunta") },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    // FlowRow wraps the numbered buttons, and the enclosing column caps the height
                    // at 380dp and scrolls.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        questions.forEachIndexed { index, item ->
                            TextButton(
                                onClick = {
                                    model.quizPosition(index)
                                    showIndex = false
                                }
                            ) {
                                Text(
                                    (index + 1).toString() + when {
                                        item.id in session.excluded -> "×"
                                        item.id in session.answers -> "✓"
                                        else -> ""
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Lists per-topic practice counts and the finished attempts kept in model.history.
 */
@Composable
fun Progress(model: StudyModel) {
    // The formatter is built once per composition and formats with the Spanish locale.
    val format = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES")) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Heading("Tu progreso", "Guardado local · ${model.history.size} intentos finalizados") }
        item { Text("Temas", style = MaterialTheme.typography.titleLarge) }
        items(model.topics, key = { it.id }) { topic ->
            val questions = model.questionsByTopic[topic.id].orEmpty()
            // Only accessible questions count toward the total; attempted counts those with an
            // entry in model.reviews.
            val available = questions.filter(model::questionAccessible)
            ProgressCard(
                title = "Tema ${topic.id} · ${topic.title}",
                subtitle = topic.program,
                total = available.size,
                questions = questions,
                attempted = available.count { it.id in model.reviews }
            )
        }
        item { Text("Últimos intentos", style = MaterialTheme.typography.titleLarge) }
        // This placeholder shows only when there is no history, in which case the items below add
        // nothing.
        if (model.history.isEmpty()) {
            item {
                Text("Cuando repases o hagas tests, verás resultados y revisión aquí. También podrás consultar controles y progreso en cuenta.")
            }
        }
        items(model.history, key = { it.id }) { attempt ->
            Card {
                Column(Modifier.padding(14.dp)) {
                    Text(attempt.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // time is epoch milliseconds.
                    Text("${format.format(Date(attempt.time))} · ${attempt.points.format()}/${attempt.questionIds.size}")
                }
            }
        }
        item {
            Text(
                "Resultados orientativos; no sustituyen a la prueba oficial.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// A reviewed question of the results: the answer given, the right one and the explanation.
fun QuizCardContent(index: Int, question: Question, session: QuizSession, answer: Int?, model: StudyModel): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${index + 1}. ${question.stem}", fontWeight = FontWeight.Bold)
        // The answer is an original option index; null is shown as blank.
        Text(
            if (answer == null) "En blanco"
            else "Tu respuesta: ${question.options[answer]}"
        )
        Text("Correcta: ${question.options[question.correct]}")
        // The review passes true, so a question with no source targets still links to its topic.
        Explanation(question, model, true)
    }
}

// One topic of the progress screen: how many of its available questions have been practised.
@Composable
private fun ProgressCard(title: String, subtitle: String, total: Int, questions: List<Question>, attempted: Int) {
    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            // The locked count is the topic's questions that are not available. For example, 30
            // questions with 24 available show 6 bloqueadas.
            Text("$attempted de $total preguntas practicadas" + if (questions.size > total) " · ${questions.size - total} bloqueadas" else "")
            // A topic with no available questions shows 0 instead of dividing 0 by 0, which would
            // give NaN.
            LinearProgressIndicator({ if (total == 0) 0f else attempted.toFloat() / total }, Modifier.fillMaxWidth())
        }
    }
}
