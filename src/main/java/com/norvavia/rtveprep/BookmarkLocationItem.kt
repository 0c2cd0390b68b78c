/*
 * Shows one bookmarked paragraph as a tappable card in a lazy list. The entry at the index
 * supplies the location, a zero-based paragraph number and the paragraph text. The card label
 * joins the topic number, topic title, section title and paragraph. Tapping calls the model's
 * openSection with the "bookmarks" origin, through a handler object remembered across
 * recompositions.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp

private class BookmarkLocationItem(
    private val items: List<Any>,
    private val model: StudyModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry must be a Triple of SectionLocation, Int and String; the cast itself checks
        // only that it is a Triple.
        val item = items[index] as Triple<SectionLocation, Int, String>
        val location = item.first
        val number = item.second
        val text = item.third
        // Keyed on model and location only; a changed number or text alone keeps the old handler.
        val open = remember(model, location) { BookmarkLocationClick(model, location) }
        Card(onClick = open, modifier = Modifier.fillMaxWidth()) {
            BookmarkLocationContent(location, model, number, text)
        }
    }
}

private class BookmarkLocationClick(private val model: StudyModel, private val location: SectionLocation) : () -> Unit {
    override fun invoke() = model.openSection(location.section.id, "bookmarks")
}

@Composable
private fun BookmarkLocationContent(location: SectionLocation, model: StudyModel, number: Int, text: String) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // When no topic matches topicId the title is empty, and the label still renders.
        val topic = model.topics.firstOrNull { it.id == location.topicId }?.title.orEmpty()
        // number is zero-based, so 0 shows as párrafo 1.
        Text("Tema ${location.topicId} · $topic · ${location.section.title} · párrafo ${number + 1}", style = MaterialTheme.typography.labelMedium)
        Text(text)
    }
}
