package com.norvavia.rtveprep

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Reader screen: shows one study section with its text, notes, highlights, read mark,
// audio controls and the index and note dialogs.
@Composable
fun Reader(model: StudyModel, audio: SpeechPlayer) {
    // Plain remember, so both dialogs come back closed after the activity is recreated, while
    // highlight mode and the search text are kept.
    var sectionListOpen by remember { mutableStateOf(false) }
    var noteDialogOpen by remember { mutableStateOf(false) }
    var highlightMode by rememberSaveable { mutableStateOf(false) }
    // The search text survives configuration changes but starts empty again when the topic or the
    // legal/didactic mode changes.
    var query by rememberSaveable(model.topicId, model.legalMode) { mutableStateOf("") }
    val section = model.section
    val sections = model.currentSections
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (model.legalMode) "FUENTE BOE · texto consolidado informativo" else "DESARROLLO DIDÁCTICO · explicaciones y ampliaciones",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall)
            if (model.legalMode) {
                // A missing edition shows as empty text instead of hiding the line.
                Text(model.topic.legal?.edition.orEmpty(), style = MaterialTheme.typography.bodySmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
            TextButton(onClick = { sectionListOpen = true }) {
                // The index is shown 1-based, e.g. "3/10" for sectionIndex 2.
                Text("Índice ${model.sectionIndex + 1}/${sections.size}")
            }
            // The buttons change the size in steps of 2 and are offered only above 14 and below
            // 28. From 16, one tap gives 14 and then disables A−.
            TextButton(
                onClick = { model.font(model.fontSize - 2) },
                enabled = model.fontSize > 14f
            ) { Text("A−") }
            TextButton(
                onClick = { model.font(model.fontSize + 2) },
                enabled = model.fontSize < 28f
            ) { Text("A+") }
            TextButton(
                onClick = { model.toggleBookmark(section) }
            ) { Text(if (section.id in model.bookmarks) "★ Guardado" else "☆ Guardar") }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilterChip(
                    selected = highlightMode,
                    onClick = { highlightMode = !highlightMode },
                    label = {
                        val action = if (highlightMode) "Subrayando · toca párrafos" else "Subrayar"
                        Text(action)
                    }
                )
                TextButton(
                    onClick = { noteDialogOpen = true }
                ) {
                    Text(if (section.id in model.notes) "✎ Editar nota" else "✎ Nota")
                }
            }
        }
        // Keyed by section so the scroll position starts over on each section.
        key(section.id) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Heading(section.title)
            // The warning box appears only in legal mode and only when the warning has non-blank
            // text.
            model.topic.legal?.warning?.takeIf { model.legalMode && it.isNotBlank() }?.let { Notice(it) }
            SectionBody(
                section,
                model.fontSize,
                isHighlighted = { index -> model.highlightKey(section.id, index) in model.highlights },
                onParagraphClick = if (highlightMode) {
                    { model.toggleHighlight(section, it) }
                } else null
            )
            // The note card appears only when a note is stored for this section, and tapping it
            // reopens the editor.
            model.notes[section.id]?.let { note ->
                Surface(
                    Modifier.fillMaxWidth().clickable { noteDialogOpen = true },
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Mi nota", fontWeight = FontWeight.Bold)
                        Text(note)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = section.id in model.readIds,
                    onCheckedChange = { model.toggleRead(section, it) }
                )
                Text("Marcar este apartado como leído")
            }
        }
        }
        Surface(tonalElevation = 3.dp) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Text(audio.message, style = MaterialTheme.typography.bodySmall)
            // The voice settings shortcut is offered only while the player is not ready; the play
            // and repeat buttons stay disabled until then.
            if (!audio.ready) {
                TextButton(
                    onClick = { runCatching { context.startActivity(Intent("com.android.settings.TTS_SETTINGS")) } }
                ) { Text("Ajustes de voz") }
            }
            if (audio.fragment.isNotEmpty()) {
                Text(audio.fragment, style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                TextButton(
                    onClick = {
                        if (audio.playing) audio.pause()
                        else audio.toggle(sections, model.sectionIndex) { model.readerIndex(it) }
                    },
                    enabled = audio.ready
                ) { Text(if (audio.playing) "Pausar" else "Escuchar") }
                TextButton(
                    onClick = {
                        audio.restart(sections, model.sectionIndex) { model.readerIndex(it) }
                    },
                    enabled = audio.ready
                ) { Text("Repetir") }
                TextButton(
                    onClick = { audio.stop() }
                ) { Text("Detener") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${format(audio.rate)}×", style = MaterialTheme.typography.labelSmall)
                // Four steps split the 0.75–2.0 range into five equal gaps of 0.25, giving the
                // stops 0.75, 1.0, 1.25, 1.5, 1.75 and 2.0.
                Slider(
                    value = audio.rate,
                    onValueChange = { audio.speed(it) },
                    modifier = Modifier.weight(1f),
                    valueRange = 0.75f..2.0f,
                    steps = 4
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Audio stops before the index changes so playback does not keep reading the
                // previous section. The enabled checks keep the index within 0..lastIndex.
                TextButton(
                    onClick = { audio.stop(); model.readerIndex(model.sectionIndex - 1) },
                    enabled = model.sectionIndex > 0
                ) { Text("← Anterior") }
                TextButton(
                    onClick = { audio.stop(); model.readerIndex(model.sectionIndex + 1) },
                    enabled = model.sectionIndex < sections.lastIndex
                ) { Text("Siguiente →") }
            }
            }
        }
    }
    if (sectionListOpen) {
        AlertDialog(
            onDismissRequest = { sectionListOpen = false },
            confirmButton = { TextButton(onClick = { sectionListOpen = false }) { Text("Cerrar") } },
            title = { Text("Índice") },
            text = {
                Column {
                    // withIndex runs before filter so each hit keeps its position in the full
                    // list. A match shown first may still be section 5, and tapping it must open
                    // section 5.
                    val filtered = remember(sections, query) {
                        sections.withIndex().filter { (_, item) ->
                            query.isBlank() ||
                                item.title.contains(query, ignoreCase = true) ||
                                item.plainText.contains(query, ignoreCase = true)
                        }
                    }
                    OutlinedTextField(
                        query,
                        { query = it },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Buscar") })
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Section ids are the lazy-list keys, so they must be unique within the
                        // list; LazyColumn rejects duplicate keys.
                        items(filtered, key = { it.value.id }) { (index, item) ->
                            SectionListItem(item, index == model.sectionIndex) {
                                sectionListOpen = false
                                audio.stop()
                                model.readerIndex(index)
                            }
                        }
                    }
                }
            }
        )
    }
    if (noteDialogOpen) {
        // The draft is created only while the dialog is open, so each opening starts from the
        // stored note. Keying by section id reloads it if the section changes underneath.
        var draft by remember(section.id) { mutableStateOf(model.notes[section.id] ?: "") }
        AlertDialog(
            onDismissRequest = { noteDialogOpen = false },
            title = { Text("Nota · ${section.title}") },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(5_000) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    label = { Text("Nota") },
                    singleLine = false
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.saveNote(section, draft)
                        noteDialogOpen = false
                    }
                ) { Text("Guardar") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Borrar appears only when a note is already stored, and it saves an empty
                    // draft for this section.
                    if (section.id in model.notes) {
                        TextButton(
                            onClick = {
                                model.saveNote(section, "")
                                noteDialogOpen = false
                            }
                        ) { Text("Borrar") }
                    }
                    TextButton(
                        onClick = { noteDialogOpen = false }
                    ) { Text("Cerrar") }
                }
            }
        )
    }
}
