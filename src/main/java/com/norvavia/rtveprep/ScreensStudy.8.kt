package com.norvavia.rtveprep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// State accessors and the star toggle used by the cards screen.
private fun readCardsFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

private fun writeCardsFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleCardVital(model: StudyModel, card: StudyCard) =
    model.toggleVital(card.id)


// ------------------ Bookmarks ------------------

@Composable
fun Bookmarks(model: StudyModel) {
    // This is recomputed only when the section list or the bookmark set changes, not on every
    // recomposition.
    val savedSections = remember(model.allSections, model.bookmarks) {
        model.allSections.filter { it.id in model.bookmarks }
    }
    val highlightEntries = remember(model.highlights, model.topics) { model.highlightEntries() }
    // Notes whose id model.locate cannot resolve are dropped. The rest are ordered by topic, then
    // by position within the topic.
    val noteEntries = remember(model.notes, model.topics) {
        model.notes.entries
            .mapNotNull { (id, content) -> model.locate(id)?.let { it to content } }
            .sortedWith(compareBy({ it.first.topicId }, { it.first.index }))
    }
    // Results keep topic order, and each card is paired with its topic id for the label and the
    // key.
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
        item { StudyHeader("Lo guardado", "Repaso rápido de tus marcadores.") }
        item { SectionTitle("Marcados") }
        // The heading always shows, and this hint appears only while the list is empty.
        if (savedSections.isEmpty()) item {
            Text(
                "Aún no hay bloques marcados. Guarda un bloque desde la lectura para verlo aquí.",
                color = Ink2
            )
        }
        // The b-, h-, n- and c- prefixes keep keys unique across the four lists that share this
        // one LazyColumn.
        items(savedSections, key = { "b-${it.id}" }) { section ->
            val location = model.locate(section.id)
            CardBox {
                // Falls back to a generic label when the bookmarked id no longer resolves to a
                // location.
                Eyebrow(location?.let(::bookmarkLabel) ?: "Bloque marcado")
                MarkedSection(section) { model.openSection(section.id) }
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
        // The key joins the section id with the highlight text, so several highlights in one
        // section stay distinct items.
        items(highlightEntries, key = { "h-${it.first.section.id}#${it.second}" }) { (location, text) ->
            CardBox {
                Eyebrow(bookmarkLabel(location))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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
                OutlineButton("Abrir en la sección", Brand2) { model.openSection(location.section.id) }
            }
        }
        item { SectionTitle("Notas") }
        if (noteEntries.isEmpty()) item {
            Text("Las notas que escribas sobre un bloque aparecerán aquí.", color = Ink2)
        }
        // The notes map holds one entry per id, so the section id alone is enough as a key.
        items(noteEntries, key = { "n-${it.first.section.id}" }) { (location, content) ->
            CardBox {
                Eyebrow(bookmarkLabel(location))
                Text(content, color = Ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlineButton("Editar", Brand2) { model.openSection(location.section.id) }
                    OutlineButton("Borrar", Red) { model.setNote(location.section.id, "") }
                }
            }
        }
        item { SectionTitle("Cards estrella") }
        if (vitalCards.isEmpty()) item {
            Text("Marca una card con la estrella desde la pestaña Cards.", color = Ink2)
        }
        // The topic id in the key keeps entries apart if the same card id shows up under more than
        // one topic.
        items(vitalCards, key = { "c-${it.first}-${it.second.id}" }) { (topicId, card) ->
            CardBox {
                Eyebrow("Tema $topicId")
                Text(card.data.front, fontFamily = Mono, fontWeight = FontWeight.Bold, color = Ink)
                Text(card.data.back, color = Ink2)
                OutlineButton("Quitar", Red) { model.toggleVital(card.id) }
            }
        }
    }
}

/**
 * For example, topic 3 with a legal section titled "Art. 1" gives "Tema 3 · Texto BOE · Art. 1".
 */
private fun bookmarkLabel(location: SectionLocation): String =
    "Tema ${location.topicId} · ${if (location.legal) "Texto BOE" else "Desarrollo"} · ${location.section.title}"
