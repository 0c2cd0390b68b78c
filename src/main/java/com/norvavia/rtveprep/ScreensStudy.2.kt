package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Topic screen: card list, question-count picker and confirmation when a saved session would be lost.
@Composable
fun TopicScreen(model: StudyModel) {
    val topic = model.topic
    // Kept as a MutableState so runGuarded, dismissAndRun and clearTopicDialog can set or clear
    // it; a non-null action shows the confirmation dialog below.
    val pendingState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingAction by pendingState
    // Null hides the count picker; otherwise the value is passed as hasPending to the dialog title
    // and startSelectedPractice.
    var askCount by remember { mutableStateOf<Boolean?>(null) }
    val available = model.accessibleTopicCount(topic.id)
    val cardCount = remember(topic) { StudyCards.forTopic(topic).size }

    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            PanelCard {
                Eyebrow(topic.short)
                CardTitle(topic.name)
            }
        }
        item {
            Text(
                "Carga una miga cada vez y revisala despacio. Puedes pedirla al azar o ver la siguiente de que de teoria.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSoft,
            )
        }

        item {
            // Both counts must be positive; either being zero disables every practice button.
            val canRun = available > 0 && cardCount > 0
            val rawDue = model.dueCount(topic.id)
            // Caps the due count at the larger of available and cardCount, e.g. rawDue 12,
            // available 8 and cardCount 10 show 10.
            val dueNow = rawDue.coerceAtMost(maxOf(available, cardCount))
            val reviewEnabled = available > 0 && dueNow > 0
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PrimaryButton(
                    onClick = { runGuarded(model, pendingState) { model.startRandomTopicPractice(topic, if (available > 0) available else 5) } },
                    modifier = Modifier.weight(1f),
                    enabled = canRun,
                ) { Text("\uD83D\uDD00 Aleatorio") }
                GhostButton(
                    onClick = { askCount = true },
                    modifier = Modifier.weight(1f),
                    enabled = canRun,
                ) { Text("\uD83D\uDCDA Ver miga") }
                val slept = model.sleptCount(topic.id)
                if (slept > 0) GhostButton(
                    onClick = { model.wakeSlept(topic.id); model.refreshNotifications(); model.toast("He despertado " + slept + (if (slept == 1) " miga." else " migas.")) },
                    modifier = Modifier.weight(1f),
                    enabled = canRun,
                ) { Text("Despertar $slept") }
            }
            // Shown whenever any failures exist, but enabled only while something is reviewable
            // today.
            if (rawDue > 0) {
                // The suffix reports rawDue, which can exceed the capped dueNow in the label.
                val legacySuffix = " (" + rawDue + " con historial de errores; conviertelos practicando el tema abajo)"
                val label = "🔁 Repasar fallos \u00B7 " + dueNow + (if (dueNow == 1) " repasable hoy" else " repasables hoy") + legacySuffix
                Spacer(Modifier.height(10.dp))
                PrimaryButton(
                    onClick = { runGuarded(model, pendingState) { model.startReviewWrong(topic.id) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = reviewEnabled,
                ) { Text(label) }
            }
        }

        // Keys must be unique within the LazyColumn, so block names must not repeat inside a
        // topic.
        items(topic.blocks, key = { topic.slug + "/" + it.name }) { block ->
            val blockSlug = topic.slug + "/" + block.name
            // Progress is reread only when the slug or the item count changes; other
            // recompositions reuse the cached value.
            val persisted = remember(blockSlug, block.items.size) { model.progress.getProgress(topic.slug, block.items.size, blockSlug) }
            val blockAttempts = persisted.seen
            val blockCorrect = persisted.correct
            TopicBlockCard(block, blockAttempts, blockCorrect)
        }
    }
    // A non-null askCount shows the question-count picker.
    askCount?.let { hasPending ->
        AlertDialog(
            onDismissRequest = { askCount = null },
            confirmButton = {
                TextButton(
                    onClick = { askCount = null },
                    content = { Text("Cancelar") }
                )
            },
            title = { topicDialogTitle(hasPending, topic) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Este tema tiene " + available + " preguntas. \u00BFCu\u00E1ntas quieres hacer? Se priorizan las que a\u00FAn no has visto.")
                    // Lists preset counts below available, then null for all questions: presets 5,
                    // 10 and 20 with 12 available give 5, 10 and "Todas (12)".
                    val options = PracticeSelect.topicCounts.filter { it < available }.map<Int, Int?> { it } + listOf(null)
                    options.forEach { n ->
                        val label = if (n == null) "Todas ($available)" else "$n preguntas"
                        TextButton(
                            onClick = {
                                askCount = null
                                runGuarded(model, pendingState) { startSelectedPractice(model, topic, hasPending, n) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(label) }
                    }
                }
            },
        )
    }
    // Confirming runs the stored action; cancelling clears it without starting anything.
    pendingAction?.let { act ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(onClick = { dismissAndRun(act, pendingState) }, content = { Text("Borrar y empezar") })
            },
            dismissButton = {
                TextButton(onClick = { clearTopicDialog(model, pendingState) }, content = { Text("Cancelar") })
            },
            title = { Text("Hay una sesión pendiente") },
            text = { Text("Hay progreso guardado de otro modo. Empezar uno nuevo lo borrará.") },
        )
    }
}
