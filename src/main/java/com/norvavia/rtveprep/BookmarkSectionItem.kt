package com.norvavia.rtveprep

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class BookmarkSectionItem(
    private val items: List<Any>,
    private val model: StudyModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this position must be a Section, or the cast throws.
        val section = items[index] as Section
        // Rebuilt only when model or section changes, so recompositions reuse one handler.
        val open = remember(model, section) { BookmarkSectionClick(model, section) }
        Card(onClick = open, modifier = Modifier.fillMaxWidth()) {
            BookmarkSectionContent(section)
        }
    }
}
