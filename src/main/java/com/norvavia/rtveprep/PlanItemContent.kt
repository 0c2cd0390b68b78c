/*
 * Builds the plan screen's lazy list of topic cards, one per TopicStat, each showing the title,
 * reading progress and quiz accuracy, plus buttons that call into StudyModel. itemsIndexedPlanItem
 * gives the lazy list index-based key, content-type and content functions, and all three index
 * into the same items list, so that list must not change between them. Click handlers come from
 * small factory functions and are remembered per model and item, so recompositions reuse one
 * lambda until either changes.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.content.Intent

/**
 * Keys are topic ids, so each id must appear once, since Compose rejects duplicate keys in a lazy
 * list.
 */
fun LazyListScope.itemsIndexedPlanItem(items: List<TopicStat>, model: StudyModel) {
    items(
        count = items.size,
        key = PlanItemKeyFunction(::planItemKey, items),
        contentType = PlanItemContentTypeFunction(PlanItemNullContentType, items),
        itemContent = planItemContent(items, model)
    )
}

private fun planItemKey(item: TopicStat): Any = item.id

private fun planItemContent(items: List<TopicStat>, model: StudyModel): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val item = items[index]
        // Tapping the card only opens the topic, while the read-aloud button also opens the
        // reader.
        val onClick = remember(model, item) { openTopicAction(model, item) }
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Tema ${item.id} · ${item.title}",
                    fontWeight = FontWeight.Bold
                )
                // A null accuracy means no answers yet; otherwise the fraction is truncated, so
                // 0.857 shows 85.
                val quizLine = item.accuracy?.let { "${(it * 100).toInt()} % de aciertos en ${item.answered} respuestas" }
                    ?: "sin practicar"
                // percent uses integer division, so 3 of 7 sections read shows 42.
                Text(
                    "${percent(item.read, item.sections)} % leído · $quizLine",
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each action is keyed on model and item, so a card rebuilt for another topic
                    // gets fresh handlers.
                    val readAloud = remember(model, item) { readAloudAction(model, item) }
                    TextButton(onClick = readAloud) { Text("Leer en voz alta") }
                    val tenQuestions = remember(model, item) { tenQuestionsAction(model, item) }
                    TextButton(onClick = tenQuestions) { Text("📝 10 preguntas") }
                    val offlineAudio = remember(model, item) { offlineAudioAction(model, item) }
                    TextButton(onClick = offlineAudio) { Text("📥 Descargar para audio offline") }
                }
            }
        }
    }
}

internal fun openTopicAction(model: StudyModel, item: TopicStat): () -> Unit = { model.openTopic(item.id) }

// Opens the topic's reader, where Escuchar reads it aloud.
internal fun readAloudAction(model: StudyModel, item: TopicStat): () -> Unit = {
    model.openTopic(item.id)
    model.openReader(false)
}

/**
 * Starts a ten-question test for this topic only.
 */
private fun tenQuestionsAction(model: StudyModel, item: TopicStat): () -> Unit = { model.startTopicTest(item.id, false, 10) }

// Android's install of offline voice data; nothing happens where no engine offers it.
private fun offlineAudioAction(model: StudyModel, item: TopicStat): () -> Unit = {
    runCatching {
        // The Application context is not an Activity, so the new-task flag is needed to start the
        // installer from it.
        model.getApplication<android.app.Application>().startActivity(
            Intent("android.speech.tts.engine.INSTALL_TTS_DATA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Whole percentage of [read] over [total]; 0 for an empty topic. */
private fun percent(read: Int, total: Int): Int = if (total <= 0) 0 else read * 100 / total
