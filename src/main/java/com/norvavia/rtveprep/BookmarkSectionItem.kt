/*
 * Shows one bookmarked section as a tappable lazy-list card, with its bold title and at most three
 * lines of its plain text cut with an ellipsis. The list entry at the index must be a Section.
 * Tapping passes that section to the model's openBookmark through a handler remembered per model
 * and section.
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
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class BookmarkSectionItem(
    private val items: List<Any>,
    private val model: StudyModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val section = items[index] as Section
        // Remembering by model and section keeps the same handler object across recompositions, so
        // Card receives an unchanged onClick while both stay equal.
        val open = remember(model, section) { BookmarkSectionClick(model, section) }
        Card(onClick = open, modifier = Modifier.fillMaxWidth()) {
            BookmarkSectionContent(section)
        }
    }
}

private class BookmarkSectionClick(private val model: StudyModel, private val section: Section) : () -> Unit {
    // Opens the saved section; back from the reader returns to the bookmarks.
    override fun invoke() = model.openBookmark(section)
}

@Composable
private fun BookmarkSectionContent(section: Section) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(section.title, fontWeight = FontWeight.Bold)
        Text(section.plainText, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}
