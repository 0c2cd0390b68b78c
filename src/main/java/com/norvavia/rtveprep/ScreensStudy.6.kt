package com.norvavia.rtveprep

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Visibilidad del editor de notas.
private fun readSecondFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeSecondFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readThirdFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeThirdFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readText(s: MutableState<String>): String = s.value

private fun toggleBookmark(studyModel: StudyModel, section: Section) {
    studyModel.toggleBookmark(section.id)
}

private fun toggleHighlight(studyModel: StudyModel, section: Section, color: Int) {
    studyModel.toggleHighlight(section.id, color)
}

// Alterna la marca de leída; el valor recibido del control se ignora.
private fun toggleRead(studyModel: StudyModel, section: Section, checked: Boolean) {
    studyModel.toggleRead(section.id)
}

// Ajustes de voz del sistema; si no se pueden abrir, cae a la instalación de datos de voz.
private fun openTtsSettings(context: Context) {
    val primary = Intent("com.android.settings.TTS_SETTINGS")
    // Any exception from the first launch, such as no activity for that action, triggers the
    // fallback; if the fallback also fails, nothing is shown.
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
        // Each value the player passes back to this callback goes to studyModel.readerIndex.
        speech.start(targets, studyModel.sectionIndex) { studyModel.readerIndex(it) }
    }
}

/**
 * Unlike onSpeechToggle, this always restarts from studyModel.sectionIndex, even when a paused
 * fragment is pending.
 */
private fun startSpeech(speech: SpeechPlayer, targets: List<Section>, studyModel: StudyModel) {
    speech.start(targets, studyModel.sectionIndex) { studyModel.readerIndex(it) }
}

// Guarda la nota y cierra el editor.
private fun saveNote(
    studyModel: StudyModel,
    section: Section,
    noteText: MutableState<String>,
    editorVisible: MutableState<Boolean>
) {
    // The text is read and saved before the editor is hidden.
    studyModel.setNote(section.id, readText(noteText))
    writeSecondFlag(editorVisible, false)
}

// Borra la nota de la sección y cierra el editor.
private fun clearNote(studyModel: StudyModel, section: Section, editorVisible: MutableState<Boolean>) {
    studyModel.setNote(section.id, "")
    writeSecondFlag(editorVisible, false)
}
