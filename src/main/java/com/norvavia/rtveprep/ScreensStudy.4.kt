package com.norvavia.rtveprep

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun TopicScreen(model: StudyModel, topicId: String) {
    // An unknown topicId renders nothing.
    val topic = model.topic(topicId) ?: return
    // A non-null value both shows the resume dialog and holds the start to run if the user starts
    // over.
    val openResume: MutableState<(() -> Unit)?> = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Read once so "Empezar de nuevo" still has the stored start after openResume is cleared in
    // the same click.
    val pendingResume = openResume.value
    if (pendingResume != null) {
        AlertDialog(
            onDismissRequest = { openResume.value = null },
            title = { Text("Reanudar test pendiente") },
            text = {
                Text(
                    "Ya hay un test sin terminar. Si inicias otro para este tema se guardará un resultado intermedio. ¿Quieres reanudar o empezar de nuevo?"
                )
            },
            confirmButton = { Button(onClick = { openResume.value = null; model.resumeQuiz() }) { Text("Reanudar") } },
            dismissButton = { Button(onClick = { openResume.value = null; pendingResume() }) { Text("Empezar de nuevo") } })
    }
    // Only strict starts check for a pending quiz; a strict start then waits in openResume until
    // the dialog choice, while a non-strict start runs at once.
    val guardedStartTest: (Boolean) -> Unit = { strict ->
        if (strict && model.hasPendingQuiz(topic.id)) openResume.value = { model.startTopicTest(topic.id, true) } else model.startTopicTest(topic.id, strict)
    }
    val scroll = rememberScrollState()
    TopicScreenLambda7(model, scroll, topic, guardedStartTest)
}

private fun LazyListScope.itemsIndexedSections(
    sections: List<Section>,
    model: StudyModel
) {
    items(
        count = sections.size,
        key = { index -> sections[index].id },
        itemContent = { index -> val section = sections[index]
            val onClick = remember(index, model) {
                { model.openReader(false, index) }
            }
            ListItem(
                headlineContent = { Text(section.title) },
                supportingContent = { Text((if (model.readIds.contains(section.id)) "Marcado como leído" else "Pendiente de lectura") + (if (model.notes.containsKey(section.id)) " · con nota" else "")) },
                trailingContent = { Icon(Icons.Default.ChevronRight, null) },
                modifier = Modifier.clickable(onClick = onClick)
            )
        })
}
