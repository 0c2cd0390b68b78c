/*
 * Click handler that stops speech playback first, then moves the reader to the given section index
 * and sets indexOpen to false.
 */
package com.norvavia.rtveprep

import androidx.compose.runtime.MutableState

class ReaderIndexClick(
    private val audio: SpeechPlayer,
    private val model: StudyModel,
    private val index: Int,
    private val indexOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        audio.stop()
        model.readerIndex(index)
        indexOpen.value = false
    }
}
