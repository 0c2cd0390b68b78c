/*
 * Renders one entry of the reader's section list as a full-width text button labeled with its
 * 1-based number and its title. The entry must be an IndexedValue of Section. Its index, not the
 * list position, goes to ReaderIndexClick, so a filtered list still targets the right section.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.collections.IndexedValue

private class ReaderSectionButton(
    private val items: List<Any>,
    private val audio: SpeechPlayer,
    private val model: StudyModel,
    private val indexOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        val item = items[position] as IndexedValue<Section>
        val index = item.index
        val section = item.value
        // indexOpen is not a remember key, so a new state object on its own keeps the old handler.
        val open = remember(audio, model, index) { ReaderIndexClick(audio, model, index, indexOpen) }
        TextButton(onClick = open, modifier = Modifier.fillMaxWidth()) {
            with(ReaderSectionLabel(index, section)) { invoke() }
        }
    }
}
