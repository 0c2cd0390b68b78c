package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun readPendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value
private fun readFlag(state: MutableState<Boolean?>): Boolean? = state.value

// While a quiz is still running the action is parked for confirmation instead of running at once.
private fun runGuarded(model: StudyModel, pendingAction: MutableState<(() -> Unit)?>, action: () -> Unit) {
    val quiz = model.quiz
    // Without a quiz, or once it has ended, the action runs immediately.
    if (quiz != null && !quiz.ended) {
        // Parked actions do not run here; they wait for the screen to confirm.
        setPendingAction(pendingAction, action)
        return
    }
    action()
}

// Long tests (more than 30 questions) first store the chosen variant so the screen can ask before starting.
private fun startTest(
    questionCount: Int,
    pendingMode: MutableState<Boolean?>,
    model: StudyModel,
    topic: Topic,
    pendingAction: MutableState<(() -> Unit)?>,
    variant: Boolean,
) {
    // Over 30 questions the test does not start here. Only the variant goes into pendingMode (true
    // for the full test), and the guard against a running quiz is not applied on this path. With
    // 30 or fewer it runs at once.
    if (questionCount > 30) {
        setBooleanState(pendingMode, variant)
        return
    }
    runGuarded(model, pendingAction) { model.startTopicTest(topic.id, variant) }
}

private fun LazyListScope.topicContent(
    model: StudyModel,
    topic: Topic,
    cardCount: Int,
    questionCount: Int,
    pendingMode: MutableState<Boolean?>,
    pendingAction: MutableState<(() -> Unit)?>,
) {
    item { Heading("Tema " + topic.id, topic.title) }
    val flash = model.flash
    // The dismissable notice is shown only while a flash message is set.
    if (flash != null) {
        item {
            Column {
                Notice(flash)
                TextButton(onClick = { model.clearFlash() }) { Text("Cerrar") }
            }
        }
    }
    item {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Programa oficial \u00b7 Anexo 1 (espacios normalizados)", fontWeight = FontWeight.Bold)
                Text(topic.program)
            }
        }
    }
    val legal = topic.legal
    if (legal != null) {
        val warning = legal.warning
        // Null or blank warnings add no item.
        if (warning != null && !warning.isBlank()) {
            item { Notice(warning) }
        }
    }
    item {
        Button(onClick = { model.openReader(false) }, modifier = Modifier.fillMaxWidth()) { Text("Leer el tema") }
    }
    if (topic.legal != null) {
        item {
            OutlinedButton(onClick = { model.openReader(true) }, modifier = Modifier.fillMaxWidth()) { Text("Leer texto legal") }
        }
    }
    item {
        OutlinedButton(onClick = { model.navigate("vitals") }, modifier = Modifier.fillMaxWidth()) {
            Text("Tarjetas de repaso \u00b7 " + cardCount)
        }
    }
    item {
        Button(
            onClick = { startTest(questionCount, pendingMode, model, topic, pendingAction, true) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Test completo") }
    }
    item { Spacer(Modifier.height(4.dp)) }
    item {
        Button(
            onClick = { startTest(questionCount, pendingMode, model, topic, pendingAction, false) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The "demo" label needs both no full access and a free topic. With 20 questions that
            // reads "Test demo de 20 preguntas", otherwise "Test de 20 preguntas".
            Text(
                (if (!model.hasFullAccess && model.specialty.freeTopicIds.contains(topic.id)) "Test demo de " else "Test de ") +
                    questionCount + " preguntas"
            )
        }
    }
    if (topic.objectives.isNotEmpty()) {
        item {
            Card {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Heading("Objetivos del tema", "${topic.sections.size} apartados de desarrollo")
                    topic.objectives.forEach { Text("\u2022 " + it) }
                    // The applied-case button appears only with a non-blank title, and only when
                    // objectives exist.
                    if (!topic.appliedTitle.isBlank()) {
                        OutlinedButton(onClick = { openAppliedTitle(model, topic) }) { Text("Ver caso aplicado") }
                    }
                }
            }
        }
    }
    item { Text("Apartados", fontWeight = FontWeight.Bold) }
    // Only a notice is added; the sections below are still listed either way.
    if (!model.topicAccessible(topic.id)) {
        item { Notice("Este tema requiere acceso completo.") }
    }
    itemsIndexedSections(topic.sections, model)
}
