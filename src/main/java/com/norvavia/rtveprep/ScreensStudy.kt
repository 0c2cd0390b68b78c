/*
 * Renders the app's study screens in Jetpack Compose: a searchable topic list, a topic page that
 * starts tests, a section reader with notes, highlights and speech, a flashcard review and a page
 * of saved items. Each screen takes a StudyModel, reads its data from it and sends user actions
 * back through its methods, so lasting state lives in the model while dialog flags, drafts and
 * search text stay in local remembered state. On the topic page, buttons hand their MutableState
 * holders to plain helper functions. startTest may park a chosen variant for the count picker, and
 * runGuarded may park an action while an unfinished quiz exists; TopicScreen turns each parked
 * value into a dialog. The reader drives a SpeechPlayer whose section-change callback moves the
 * model's reader index.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import android.content.Intent
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

// The Topics screen, with its search field and the filtered, scrollable list of topics.
@Composable
fun Topics(model: StudyModel) {
    // Saved across recreation; a blank query disables filtering, so the whole list shows.
    var query by rememberSaveable { mutableStateOf("") }
    // A topic matches on its id, title or program, or on the title or text of any of its sections.
    val filtered = remember(model.topics, query) {
        // Recomputed only when the topic list or the query changes. ignoreCase makes "ley" match a
        // title containing "Ley", and a blank query short-circuits so every topic passes.
        model.topics.filter { t ->
            query.isBlank() || "${t.id} ${t.title} ${t.program}".contains(query, ignoreCase = true) ||
                t.sections.any { it.title.contains(query, ignoreCase = true) || it.plainText.contains(query, ignoreCase = true) }
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        // The count in the heading is the full topic total, not the number left after filtering.
        Heading("${model.topics.size} temas · ${model.specialty.name}", "Busca un tema o un concepto del desarrollo didáctico.")
        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), label = { Text("Buscar") }, singleLine = true)
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The empty-result message is a list item, so the search field above stays usable to
            // change the query.
            if (filtered.isEmpty()) {
                item { Text("No hay temas que coincidan con la búsqueda.", color = Muted) }
            }
            // Items are keyed by topic id, and LazyColumn requires those keys to be unique within
            // the list.
            items(filtered, key = { it.id }) { t ->
                Card(remember(t) { TopicOpenClick(model, t) }, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Graphite)) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("TEMA ${t.id}", color = SoftGold, fontWeight = FontWeight.Black)
                            Text("  ${t.program}", color = Muted, fontSize = 12.sp)
                        }
                        Text(t.title, color = White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// Topic screen: card list, question-count picker and confirmation when a saved session would be lost.
@Composable
fun TopicScreen(model: StudyModel) {
    // The topic shown here is whichever one the model currently holds.
    val topic = model.topic
    // Slot for an action waiting for confirmation. It is shared with topicContent and runGuarded
    // through the state object itself, and because it uses plain remember it is lost if the screen
    // is recreated.
    val pendingState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingAction by pendingState
    // Null hides the count picker; otherwise the value is the chosen variant (true for the full
    // test), passed to the dialog title and startSelectedPractice.
    val askCountState = remember { mutableStateOf<Boolean?>(null) }
    var askCount by askCountState
    // Number of questions the user can reach in this topic. It feeds the test button label, the
    // over-30 check in startTest and the picker's list of options.
    val available = model.accessibleTopicCount(topic.id)
    // Card counting runs again only when the topic object changes.
    val cardCount = remember(topic) { StudyCards.forTopic(topic).size }

    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The state holders are handed to the list builder so its buttons can open either dialog.
        topicContent(model, topic, cardCount, available, askCountState, pendingState)
    }
    // A non-null askCount shows the question-count picker.
    askCount?.let { learning ->
        AlertDialog(
            onDismissRequest = { askCount = null },
            confirmButton = {
                TextButton(
                    onClick = { askCount = null },
                    content = { Text("Cancelar") }
                )
            },
            title = { topicDialogTitle(learning, topic) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The figure quoted here is the same accessible count used to build the
                    // options below.
                    Text("Este tema tiene " + available + " preguntas. ¿Cuántas quieres hacer? Se priorizan las que aún no has visto.")
                    // Only preset counts strictly below the available total are offered, followed
                    // by null for "all". The explicit map widens the list to Int? so null can be
                    // appended. With presets 10, 20 and 50 and 25 available, the options are 10,
                    // 20 and Todas (25).
                    val options = PracticeSelect.topicCounts.filter { it < available }.map<Int, Int?> { it } + listOf(null)
                    options.forEach { n ->
                        val label = if (n == null) "Todas ($available)" else "$n preguntas"
                        // The picker closes first, then the start goes through runGuarded, which
                        // may park it. The confirmation dialog can then replace the picker instead
                        // of both showing together.
                        TextButton(
                            onClick = {
                                askCount = null
                                runGuarded(model, pendingState) { startSelectedPractice(model, topic, learning, n) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(label) }
                    }
                }
            },
        )
    }
    // Confirming clears the slot and runs the parked action; cancelling or dismissing only clears
    // it, so the action is dropped without running.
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

private fun readPendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value
private fun readFlag(state: MutableState<Boolean?>): Boolean? = state.value
/**
 * Writing a non-null action here is what makes TopicScreen show the pending-session dialog.
 */
private fun setPendingAction(state: MutableState<(() -> Unit)?>, action: () -> Unit) { state.value = action }
private fun setBooleanState(state: MutableState<Boolean?>, value: Boolean) { state.value = value }

// The count picker's title names the variant: true is the full (learning) test.
@Composable
private fun topicDialogTitle(learning: Boolean, topic: Topic) {
    Text(if (learning) "Test completo · Tema ${topic.id}" else "Test · Tema ${topic.id}")
}

/**
 * A null count is the picker's "Todas" choice and is passed on to the model unchanged.
 */
private fun startSelectedPractice(model: StudyModel, topic: Topic, learning: Boolean, count: Int?) {
    model.startTopicTest(topic.id, learning, count)
}

/**
 * The slot is cleared before the action runs, so the dialog closes and the action finds an empty
 * slot.
 */
private fun dismissAndRun(action: () -> Unit, state: MutableState<(() -> Unit)?>) {
    state.value = null
    action()
}

/**
 * Only clears the parked action; the model parameter is not used.
 */
private fun clearTopicDialog(model: StudyModel, state: MutableState<(() -> Unit)?>) { state.value = null }

// The applied case is an outside source, opened in the browser.
private fun openAppliedSource(model: StudyModel, topic: Topic) {
    // Opens the link through the application context rather than the composition's context.
    openUrl(model.getApplication(), topic.appliedSource)
}

// While a quiz is still running the action is parked for confirmation instead of running at once.
internal fun runGuarded(model: StudyModel, pendingAction: MutableState<(() -> Unit)?>, action: () -> Unit) {
    val quiz = model.quiz
    if (quiz != null && !quiz.ended) {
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
    // With 31 available questions the variant is stored and the count picker opens. With 30 or
    // fewer the test starts at once through runGuarded, without a count argument.
    if (questionCount > 30) {
        setBooleanState(pendingMode, variant)
        return
    }
    runGuarded(model, pendingAction) { model.startTopicTest(topic.id, variant) }
}

/**
 * Emits the topic page's list items in a fixed order: heading, flash message, official program,
 * legal warning, reading buttons, cards, the two test buttons, objectives and the section list.
 */
private fun LazyListScope.topicContent(
    model: StudyModel,
    topic: Topic,
    cardCount: Int,
    questionCount: Int,
    pendingMode: MutableState<Boolean?>,
    pendingAction: MutableState<(() -> Unit)?>,
) {
    item { Heading("Tema " + topic.id, topic.title) }
    // Read once into a local so the null check and the Notice use the same value.
    val flash = model.flash
    if (flash != null) {
        item {
            Column {
                Notice(flash)
                // Closing the flash goes through the model, so the item disappears on the next
                // recomposition.
                TextButton(onClick = { model.clearFlash() }) { Text("Cerrar") }
            }
        }
    }
    item {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Programa oficial · Anexo 1 (espacios normalizados)", fontWeight = FontWeight.Bold)
                Text(topic.program)
            }
        }
    }
    // The legal warning appears only when the topic has legal data and its warning is non-blank.
    val legal = topic.legal
    if (legal != null) {
        val warning = legal.warning
        if (warning != null && !warning.isBlank()) {
            item { Notice(warning) }
        }
    }
    item {
        // false opens the development text and true opens the legal text. The same flag drives the
        // reader's legalMode labels.
        Button(onClick = { model.openReader(false) }, modifier = Modifier.fillMaxWidth()) { Text("Leer el tema") }
    }
    if (topic.legal != null) {
        item {
            OutlinedButton(onClick = { model.openReader(true) }, modifier = Modifier.fillMaxWidth()) { Text("Leer texto legal") }
        }
    }
    item {
        // Opens the "vitals" route, and the label shows the card count computed in TopicScreen.
        OutlinedButton(onClick = { model.navigate("vitals") }, modifier = Modifier.fillMaxWidth()) {
            Text("Tarjetas de repaso · " + cardCount)
        }
    }
    // The full test passes true as its variant, the short test below passes false. Both go through
    // startTest's over-30 check with the same question count.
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
            // Free users see "Test demo de" only on topics in the specialty's free list; otherwise
            // the label reads, for example, "Test de 40 preguntas".
            Text(
                (if (!model.hasFullAccess && model.specialty.freeTopicIds.contains(topic.id)) "Test demo de " else "Test de ") +
                    questionCount + " preguntas"
            )
        }
    }
    // The whole objectives card is skipped when there are no objectives. The applied-case button
    // is gated on appliedTitle even though it opens appliedSource.
    if (topic.objectives.isNotEmpty()) {
        item {
            Card {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Heading("Objetivos del tema", "${topic.sections.size} apartados de desarrollo")
                    topic.objectives.forEach { Text("• " + it) }
                    if (!topic.appliedTitle.isBlank()) {
                        OutlinedButton(onClick = { openAppliedSource(model, topic) }) { Text("Ver caso aplicado") }
                    }
                }
            }
        }
    }
    item { Text("Apartados", fontWeight = FontWeight.Bold) }
    // The notice is added above the sections, but the sections are still listed and clickable.
    if (!model.topicAccessible(topic.id)) {
        item { Notice("Este tema requiere acceso completo.") }
    }
    itemsIndexedSections(topic.sections, model)
}

/**
 * Each row is keyed by section id, and its click opens the development reader at that row's
 * position. The row's status text combines the read mark and note flag, for example "Marcado como
 * leído · con nota".
 */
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

// Reader screen: shows one study section with its text, notes, highlights, read mark,
// audio controls and the index and note dialogs.
@Composable
fun Reader(model: StudyModel, audio: SpeechPlayer) {
    // The index dialog flag is not saved, so it closes if the screen is recreated. The note dialog
    // flag is kept as a state object so saveNote and clearNote can close it.
    var sectionListOpen by remember { mutableStateOf(false) }
    val noteDialogState = remember { mutableStateOf(false) }
    var noteDialogOpen by noteDialogState
    var highlightMode by rememberSaveable { mutableStateOf(false) }
    // The index search text is keyed on topic and text mode, so switching topic or between
    // development and legal text starts with an empty search.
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
                // Shows an empty line when the topic has no legal data or edition.
                Text(model.topic.legal?.edition.orEmpty(), style = MaterialTheme.typography.bodySmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
            TextButton(onClick = { sectionListOpen = true }) {
                // Shown one-based: sectionIndex 0 of 12 sections reads "Índice 1/12".
                Text("Índice ${model.sectionIndex + 1}/${sections.size}")
            }
            // Each press changes the size by 2. A− is disabled at 14 or below and A+ at 28 or
            // above, so from 16 one A− press reaches 14 and turns A− off.
            TextButton(
                onClick = { model.font(model.fontSize - 2) },
                enabled = model.fontSize > 14f
            ) { Text("A−") }
            TextButton(
                onClick = { model.font(model.fontSize + 2) },
                enabled = model.fontSize < 28f
            ) { Text("A+") }
            TextButton(
                onClick = { toggleBookmark(model, section) }
            ) { Text(if (section.id in model.bookmarks) "★ Guardado" else "☆ Guardar") }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While this mode is on, tapping a paragraph toggles its highlight; when it is off
                // the body gets no click handler.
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
            // The legal warning is repeated above the text only in legal mode and only when it is
            // non-blank.
            model.topic.legal?.warning?.takeIf { model.legalMode && it.isNotBlank() }?.let { Notice(it) }
            // Highlights are looked up by a key built from the section id and the paragraph index.
            // toggleHighlight receives that same index, so both sides refer to the same paragraph.
            SectionBody(
                section,
                model.fontSize,
                isHighlighted = { index -> model.highlightKey(section.id, index) in model.highlights },
                onClick = if (highlightMode) {
                    { toggleHighlight(model, section, it) }
                } else null
            )
            // An existing note is shown under the text, and tapping it opens the same editor as
            // the "Nota" button.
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
                // The checkbox reflects membership in readIds, and a change goes through
                // toggleRead.
                Checkbox(
                    checked = section.id in model.readIds,
                    onCheckedChange = { toggleRead(model, section, it) }
                )
                Text("Marcar este apartado como leído")
            }
        }
        }
        Surface(tonalElevation = 3.dp) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // The audio bar sits outside the keyed block, so it keeps its state when the section
            // changes.
            Text(audio.message, style = MaterialTheme.typography.bodySmall)
            // When the speech engine is not ready, a shortcut to the system voice settings is
            // offered and the play buttons below are disabled.
            if (!audio.ready) {
                TextButton(
                    onClick = { openTtsSettings(context) }
                ) { Text("Ajustes de voz") }
            }
            // A non-empty fragment is also what onSpeechToggle uses to choose resume over a fresh
            // start.
            if (audio.fragment.isNotEmpty()) {
                Text(audio.fragment, style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                TextButton(
                    onClick = { onSpeechToggle(audio, sections, model) },
                    enabled = audio.ready
                ) { Text(if (audio.playing) "Pausar" else "Escuchar") }
                TextButton(
                    onClick = { startSpeech(audio, sections, model) },
                    enabled = audio.ready
                ) { Text("Repetir") }
                // Stop stays enabled even while the engine is not ready.
                TextButton(
                    onClick = { audio.stop() }
                ) { Text("Detener") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${format(audio.rate)}×", style = MaterialTheme.typography.labelSmall)
                // steps = 4 gives six stops 0.25 apart: 0.75, 1.0, 1.25, 1.5, 1.75 and 2.0.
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
                // Audio is stopped before the index moves so speech does not carry on from the
                // previous section. Previous is disabled on the first section and Next on the
                // last.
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
                    // withIndex keeps each section's position in the full list, so a match that is
                    // only the third section still carries index 2 when tapped.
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
                        // Rows are keyed by section id, and the boolean marks the row for the
                        // section currently open.
                        items(filtered, key = { it.value.id }) { (index, item) ->
                            SectionListItem(item, index == model.sectionIndex) {
                                // Picking an entry closes the index and stops audio before jumping
                                // to that section.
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
        // The draft lives only while the dialog is open and is keyed by section. Each opening
        // starts from the saved note, or from an empty string when there is none.
        val draftState = remember(section.id) { mutableStateOf(model.notes[section.id] ?: "") }
        var draft by draftState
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
                    onClick = { saveNote(model, section, draftState, noteDialogState) }
                ) { Text("Guardar") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Borrar is offered only when the section already has a note.
                    if (section.id in model.notes) {
                        TextButton(
                            onClick = { clearNote(model, section, noteDialogState) }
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

/**
 * Overload chosen by parameter type: this one takes a non-null Boolean state, the earlier readFlag
 * takes a nullable one.
 */
private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Visibilidad del editor de notas.
private fun readNoteEditorVisible(s: MutableState<Boolean>): Boolean = s.value
/**
 * Writing false here closes the note editor, because this is the same state Reader reads as
 * noteDialogOpen.
 */
private fun writeNoteEditorVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readThirdFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeThirdFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readText(s: MutableState<String>): String = s.value

/**
 * Bookmarks are stored per section id; the rest of the section is not used.
 */
private fun toggleBookmark(studyModel: StudyModel, section: Section) {
    studyModel.toggleBookmark(section.id)
}

/**
 * The paragraph index is the one SectionBody reports for the tapped paragraph.
 */
private fun toggleHighlight(studyModel: StudyModel, section: Section, paragraph: Int) {
    studyModel.toggleHighlight(section.id, paragraph)
}

// Alterna la marca de leída; el valor recibido del control se ignora.
private fun toggleRead(studyModel: StudyModel, section: Section, checked: Boolean) {
    // Passes only the id, so the stored read state flips no matter what the checkbox reported.
    studyModel.toggleRead(section.id)
}

// Ajustes de voz del sistema; si no se pueden abrir, cae a la instalación de datos de voz.
internal fun openTtsSettings(context: Context) {
    // runCatching catches a failed start, such as no activity handling the intent, and tries the
    // voice-data installer instead; a failure there too is swallowed silently.
    val primary = Intent("com.android.settings.TTS_SETTINGS")
    runCatching { context.startActivity(primary) }.onFailure {
        runCatching { context.startActivity(Intent("android.speech.tts.engine.INSTALL_TTS_DATA")) }
    }
}

// Pausa si suena; continúa si hay un fragmento pendiente; si no, empieza desde la sección actual.
private fun onSpeechToggle(speech: SpeechPlayer, targets: List<Section>, studyModel: StudyModel) {
    if (speech.playing) {
        speech.pause()
    } else if (speech.fragment.isNotEmpty()) {
        speech.resume()
    } else {
        // The callback lets the player move the reader's section as speech advances through the
        // list.
        speech.start(targets, studyModel.sectionIndex) { studyModel.readerIndex(it) }
    }
}

private fun startSpeech(speech: SpeechPlayer, targets: List<Section>, studyModel: StudyModel) {
    // Starts over from the current section even if a paused fragment exists, unlike
    // onSpeechToggle.
    speech.start(targets, studyModel.sectionIndex) { studyModel.readerIndex(it) }
}

// Guarda la nota y cierra el editor.
private fun saveNote(
    studyModel: StudyModel,
    section: Section,
    noteText: MutableState<String>,
    editorVisible: MutableState<Boolean>
) {
    // The draft is saved as typed, including an empty one, and then the editor closes.
    studyModel.setNote(section.id, readText(noteText))
    writeNoteEditorVisible(editorVisible, false)
}

// Borra la nota de la sección y cierra el editor.
private fun clearNote(studyModel: StudyModel, section: Section, editorVisible: MutableState<Boolean>) {
    // Saves an empty note for the section, the same call the Bookmarks screen uses for "Borrar".
    studyModel.setNote(section.id, "")
    writeNoteEditorVisible(editorVisible, false)
}

/**
 * Reviews the model's card deck one card at a time at cardPosition. It shows an empty message for
 * no cards and a summary once the position reaches the deck size; otherwise it shows the current
 * card, hides its answer until revealed and offers three ratings.
 */
@Composable
fun CardsScreen(model: StudyModel) {
    val deck = model.cardDeck
    val index = model.cardPosition

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A blank deck title falls back to "Tarjetas".
        Heading(
            model.cardDeckTitle.ifBlank { "Tarjetas" },
            "Responde de memoria antes de mostrar la respuesta y valora con sinceridad.",
        )
        when {
            deck.isEmpty() -> Text("No hay tarjetas para este tema todavía.")
            // The summary appears once the position reaches the end, for example position 5 in a
            // 5-card deck.
            index >= deck.size -> {
                Card {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            "Has repasado ${deck.size} ${if (deck.size == 1) "tarjeta" else "tarjetas"}.",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Las que no sabías o en las que dudaste volverán a aparecer como pendientes; las que sabías se espacian cada vez más.",
                        )
                        OutlinedButton(onClick = { model.restartCards() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Repasar el mazo otra vez")
                        }
                        Button(onClick = { model.back() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Volver")
                        }
                    }
                }
            }
            else -> {
                // Each deck entry pairs a topic with a card, and the topic appears only in the
                // label below.
                val (topic, card) = deck[index]
                // La respuesta empieza oculta en cada tarjeta nueva. rememberSaveable la conserva
                // al recrear la pantalla, con la tarjeta y su posición como clave.
                var revealed by rememberSaveable(card.id, index) { mutableStateOf(false) }
                Text(
                    "Tarjeta ${index + 1} de ${deck.size} · Tema $topic",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Progress counts cards finished before this one: card 1 of 4 shows 0 and card 4
                // shows 0.75, so the bar is never full on a card.
                LinearProgressIndicator(progress = { index.toFloat() / deck.size }, modifier = Modifier.fillMaxWidth())
                Card {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            card.front,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        if (revealed) {
                            HorizontalDivider()
                            Text(card.back)
                        } else {
                            Text(
                                "Formula tu respuesta antes de revelarla.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The rating buttons replace the reveal button only after the answer is shown.
                if (!revealed) {
                    Button(onClick = { revealed = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Mostrar respuesta")
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("¿Cómo te ha ido?", fontWeight = FontWeight.SemiBold)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The three ratings pass the StudyCards constants to the model; the
                            // screen itself only reads the new position afterwards.
                            OutlinedButton(onClick = { model.rateCard(StudyCards.UNKNOWN) }, modifier = Modifier.weight(1f)) {
                                Text("No lo sabía")
                            }
                            OutlinedButton(onClick = { model.rateCard(StudyCards.DOUBT) }, modifier = Modifier.weight(1f)) {
                                Text("Con dudas")
                            }
                            Button(onClick = { model.rateCard(StudyCards.KNOWN) }, modifier = Modifier.weight(1f)) {
                                Text("Lo sabía")
                            }
                        }
                    }
                }
                TextButton(onClick = { toggleCardVital(model, card) }) {
                    // The label depends only on whether the card id is in `vitalStars`. It flips
                    // only if that set changes after `toggleCardVital`.
                    Text(if (card.id in model.vitalStars) "★ Destacada · quitar" else "☆ Destacar")
                }
            }
        }
        Text(
            "Las tarjetas tienen su propio repaso espaciado y no cuentan en las estadísticas de preguntas. " +
                "Reconocer la respuesta al leerla no equivale a recordarla.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// State accessors and the star toggle used by the cards screen.
private fun readCardsFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeCardsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Stars are stored per card id.
 */
private fun toggleCardVital(model: StudyModel, card: StudyCard) =
    model.toggleVital(card.id)


// ------------------ Bookmarks ------------------

@Composable
fun Bookmarks(model: StudyModel) {
    // Bookmarked sections keep the order of allSections and are recomputed when either the
    // sections or the bookmark set changes.
    val savedSections = remember(model.allSections, model.bookmarks) {
        model.allSections.filter { it.id in model.bookmarks }
    }
    // Rebuilt when highlights or topics change; each entry is a triple whose first part is the
    // section location and whose third is the text shown.
    val highlightEntries = remember(model.highlights, model.topics) { model.highlightEntries() }
    // Notes whose section cannot be located are dropped. The rest are sorted by topic and then
    // section index, so topic 2 index 5 comes before topic 3 index 0.
    val noteEntries = remember(model.notes, model.topics) {
        model.notes.entries
            .mapNotNull { (id, content) -> model.locate(id)?.let { it to content } }
            .sortedWith(compareBy({ it.first.topicId }, { it.first.index }))
    }
    // Starred cards are gathered topic by topic in topic order, each paired with its topic id.
    val vitalCards = remember(model.vitalStars, model.topics) {
        model.topics.flatMap { topic ->
            StudyCards.forTopic(topic)
                .filter { it.id in model.vitalStars }
                .map { topic.id to it }
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Heading("Lo guardado", "Repaso rápido de tus marcadores.") }
        item { SectionTitle("Marcados") }
        // Each group shows a hint instead of entries when it is empty; its title is still shown.
        if (savedSections.isEmpty()) item {
            Text(
                "Aún no hay bloques marcados. Guarda un bloque desde la lectura para verlo aquí.",
                color = Ink2
            )
        }
        // Keys are prefixed per group (b-, h-, n-, c-), so one section that is both bookmarked and
        // noted gets two distinct keys in the same list.
        items(savedSections, key = { "b-${it.id}" }) { section ->
            val location = model.locate(section.id)
            CardBox {
                Eyebrow(location?.let(::bookmarkLabel) ?: "Bloque marcado")
                MarkedSection(section) { model.openBookmark(section) }
                OutlineButton("Quitar", Red) { model.toggleBookmark(section.id) }
            }
        }
        item { SectionTitle("Subrayados") }
        if (highlightEntries.isEmpty()) item {
            Text(
                "Selecciona una frase en la lectura y elige \"Subrayar\" para verla aquí.",
                color = Ink2
            )
        }
        // The key joins the section id with the entry's second part, which is not shown on screen.
        items(highlightEntries, key = { "h-${it.first.section.id}#${it.second}" }) { (location, _, text) ->
            CardBox {
                Eyebrow(bookmarkLabel(location))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A thin gold bar beside the highlighted text, sized to the row's height.
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .fillMaxHeight()
                            .background(Gold)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text,
                        color = InkRead,
                        fontSize = 17.sp,
                        lineHeight = 28.sp
                    )
                }
                // Opens the highlighted text's section by its id.
                OutlineButton("Abrir en la sección", Brand2) { model.openSection(location.section.id) }
            }
        }
        item { SectionTitle("Notas") }
        if (noteEntries.isEmpty()) item {
            Text("Las notas que escribas sobre un bloque aparecerán aquí.", color = Ink2)
        }
        items(noteEntries, key = { "n-${it.first.section.id}" }) { (location, content) ->
            CardBox {
                Eyebrow(bookmarkLabel(location))
                Text(content, color = Ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlineButton("Editar", Brand2) { model.openSection(location.section.id) }
                    // Deleting goes through setNote with an empty string; the entry disappears
                    // once model.notes changes.
                    OutlineButton("Borrar", Red) { model.setNote(location.section.id, "") }
                }
            }
        }
        item { SectionTitle("Cards estrella") }
        if (vitalCards.isEmpty()) item {
            Text("Marca una card con la estrella desde la pestaña Cards.", color = Ink2)
        }
        // The key uses both topic id and card id.
        items(vitalCards, key = { "c-${it.first}-${it.second.id}" }) { (topicId, card) ->
            CardBox {
                Eyebrow("Tema $topicId")
                Text(card.front, fontFamily = Mono, fontWeight = FontWeight.Bold, color = Ink)
                Text(card.back, color = Ink2)
                OutlineButton("Quitar", Red) { model.toggleVital(card.id) }
            }
        }
    }
}

/**
 * Builds a label such as "Tema 3 · Desarrollo · Introducción", choosing "Texto BOE" when the
 * location is legal.
 */
private fun bookmarkLabel(location: SectionLocation): String =
    "Tema ${location.topicId} · ${if (location.legal) "Texto BOE" else "Desarrollo"} · ${location.section.title}"

// Pieces of the Bookmarks screen.
@Composable
private fun SectionTitle(text: String) {
    // Group heading used for each of the four groups.
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Ink)
}

/**
 * Full-width card whose content is laid out as a column with 8 dp spacing.
 */
@Composable
private fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun Eyebrow(text: String) {
    // Upper-cases its text, so "Tema 3" shows as "TEMA 3".
    Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, color = Brand2, fontWeight = FontWeight.Bold)
}

@Composable
private fun MarkedSection(section: Section, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(section.title, color = Ink, fontWeight = FontWeight.Bold)
        Text(section.plainText, color = Ink2, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun OutlineButton(text: String, color: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, color)) { Text(text, color = color) }
}

// One entry of the reader's index; the current section stands out.
@Composable
private fun SectionListItem(section: Section, selected: Boolean, onClick: () -> Unit) {
    // Each row spans the dialog's width so the whole row can be tapped.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            section.title,
            Modifier.fillMaxWidth(),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}
