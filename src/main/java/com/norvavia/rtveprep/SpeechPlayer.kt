/*
 * Reads a list of sections aloud with Android TextToSpeech, one text chunk at a time, and exposes
 * its progress as Compose state. The init block picks an offline Spanish voice and sets ready, and
 * start loads the sections and speaks the first chunk. The progress listener's onDone then moves
 * to the next chunk or section, reports section changes through the callback and calls speak
 * again. Every utterance id has the form generation:page:chunk, and pause, resume and speed
 * increment generation so that callbacks for superseded utterances are ignored. Engine callbacks
 * are posted to the main looper before they touch any state.
 */
package com.norvavia.rtveprep

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SpeechPlayer(context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    /**
     * Part of every utterance id; incrementing it makes any pending callback for an earlier
     * utterance stop matching.
     */
    private var generation = 0
    private var pages = emptyList<Section>()
    private var chunks = emptyList<String>()
    private var page = 0
    private var chunk = 0
    private var onPage: (Int) -> Unit = {}

    var ready by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var message by mutableStateOf("Preparando voz…")
        private set
    var rate by mutableStateOf(1f)
        private set
    var fragment by mutableStateOf("")
        private set

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            main.post {
                if (status != TextToSpeech.SUCCESS) {
                    message = "Motor de voz no disponible. Revisa Texto a voz en Ajustes de Android."
                    return@post
                }
                // Keeps Spanish voices that work without a network and ranks country ES first,
                // then higher quality, so an es-ES voice of quality 300 beats an es-MX voice of
                // quality 400.
                val voice = engine?.voices
                    ?.filter { it.locale.language == "es" && !it.isNetworkConnectionRequired }
                    ?.sortedWith(compareByDescending<Voice> { it.locale.country == "ES" }.thenByDescending { it.quality })
                    ?.firstOrNull()
                // ready becomes true only when a voice was found and setVoice succeeded; until
                // then start and resume do nothing.
                if (voice != null && engine?.setVoice(voice) == TextToSpeech.SUCCESS) {
                    ready = true
                    message = "Voz española sin conexión · ${voice.locale.displayName}"
                } else {
                    message = "Instala una voz española sin conexión en Ajustes de Android → Texto a voz."
                }
            }
        }
        engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                main.post {
                    // Completions are ignored unless playback is on and the id matches the current
                    // position. For example, after pause moves generation from 0 to 1, a late
                    // "0:2:3" is dropped.
                    if (!playing || utteranceId != "$generation:$page:$chunk") return@post
                    chunk += 1
                    if (chunk >= chunks.size) {
                        page += 1
                        // Past the last section, playback ends, and the emptied pages list makes
                        // resume's index check fail.
                        if (page >= pages.size) {
                            playing = false
                            fragment = ""
                            pages = emptyList()
                            return@post
                        }
                        chunks = StudyCore.speechChunks("${pages[page].title}. ${pages[page].plainText}")
                        chunk = 0
                        onPage(page)
                    }
                    speak()
                }
            }
            @Deprecated("Platform callback")
            override fun onError(utteranceId: String?) {
                main.post {
                    // Only an error for the current utterance stops playback; errors for older ids
                    // are ignored.
                    if (utteranceId == "$generation:$page:$chunk") {
                        playing = false
                        message = "No se pudo leer el fragmento. Revisa la voz instalada e inténtalo de nuevo."
                    }
                }
            }
        })
    }

    fun start(sections: List<Section>, start: Int, callback: (Int) -> Unit) {
        if (!ready || sections.isEmpty()) return
        stop()
        pages = sections
        // An out-of-range start is clamped, so 7 with three sections starts at index 2.
        page = start.coerceIn(0, sections.lastIndex)
        onPage = callback
        chunks = StudyCore.speechChunks("${sections[page].title}. ${sections[page].plainText}")
        chunk = 0
        playing = true
        speak()
    }

    private fun speak() {
        if (!playing || chunk !in chunks.indices) return
        fragment = "Fragmento ${chunk + 1}/${chunks.size} · apartado ${page + 1}/${pages.size}"
        engine?.setSpeechRate(rate)
        // QUEUE_FLUSH discards anything still queued, so only one chunk is ever pending.
        val status = engine?.speak(chunks[chunk], TextToSpeech.QUEUE_FLUSH, null, "$generation:$page:$chunk")
        // A null status after release also lands here and stops playback.
        if (status != TextToSpeech.SUCCESS) {
            playing = false
            message = "El motor rechazó la lectura. Comprueba la voz offline."
        }
    }

    fun pause() {
        generation += 1
        playing = false
        engine?.stop()
    }

    fun resume() {
        // Resumes at the same chunk from its beginning, and only if the position is still valid
        // after pause.
        if (ready && page in pages.indices && chunk in chunks.indices) {
            generation += 1
            playing = true
            speak()
        }
    }

    fun stop() {
        pause()
        pages = emptyList(); chunks = emptyList(); fragment = ""
    }

    fun speed(value: Float) {
        rate = value.coerceIn(0.75f, 2f)
        // A speed change restarts the current chunk from its start under a new generation.
        if (playing) { generation += 1; speak() }
    }

    fun release() {
        stop()
        ready = false
        engine?.shutdown()
        engine = null
    }
}
