/*
 * Holds fixed Spanish UI text for the home screens as composable lambdas that callers pass
 * straight into Compose slots. Each value is built once, when the object is first used, so screens
 * reuse the same lambda instance on every recomposition instead of allocating a new one. The
 * receiver type says where a block fits: LazyItemScope blocks go inside lazy list items, RowScope
 * blocks fill button content, and receiver-less blocks suit slots typed as a plain composable.
 * Headings and notices hand layout to Heading and Notice, while plain texts call Text directly.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content blocks (headings, notices and button labels) for the home screens.
object ComposableSingletonsScreensHome {

    /**
     * Heading is called here with a title and a second line, while practiceHeading below passes
     * only the title, so both call forms must keep compiling.
     */
    val chooseHeading: @Composable LazyItemScope.() -> Unit =
        { Heading("Elige tu convocatoria", "Primero la convocatoria; después, tu especialidad.") }

    val disclaimerText: @Composable LazyItemScope.() -> Unit =
        { Text("Aplicación independiente, no afiliada a RTVE. El catálogo incorporará más convocatorias cuando estén disponibles.") }

    /**
     * Longer explanatory paragraphs go through Notice rather than bare Text, and downloadNotice
     * below follows the same pattern.
     */
    val trialNotice: @Composable LazyItemScope.() -> Unit =
        {
            Notice("Puedes probar el primer tema y un test de cada especialidad gratis. Los desbloqueos se vinculan a la convocatoria indicada, sin anuncios ni suscripción.")
        }

    val progressText: @Composable LazyItemScope.() -> Unit =
        { Text("Tu lectura, marcadores, test, plan y errores se guardan por separado. Puedes cambiar sin perder lo estudiado.") }

    val downloadNotice: @Composable LazyItemScope.() -> Unit =
        {
            Notice("Descarga gratuita, sin anuncios ni suscripción. Puedes probar el primer tema de cada especialidad. El resto se desbloquea con una compra única por especialidad; el pack se limita a esta convocatoria. Aplicación independiente, no afiliada a RTVE.")
        }

    val downloadButtonText: @Composable RowScope.() -> Unit = { Text("Descargar en el navegador") }

    val updateUnderstoodText: @Composable RowScope.() -> Unit = { Text("Entendido") }

    val browseSyllabusText: @Composable RowScope.() -> Unit = { Text("Explorar el temario") }

    /**
     * The limit of 15 is literal text, so if the review size changes, this label has to be edited
     * by hand to match.
     */
    val startReviewText: @Composable RowScope.() -> Unit = { Text("Empezar repaso · hasta 15 preguntas") }

    val pendingCardsText: @Composable RowScope.() -> Unit = { Text("Tarjetas pendientes hoy") }

    val changeExamText: @Composable RowScope.() -> Unit = { Text("Cambiar convocatoria") }

    val practiceHeading: @Composable LazyItemScope.() -> Unit = { Heading("Practica y afianza") }

    /**
     * As with the review label, the 20 here and in newOnlyText is fixed text and does not follow
     * any count set elsewhere.
     */
    val weakTopicsText: @Composable RowScope.() -> Unit = { Text("Practicar mis temas débiles · 20 preguntas") }

    val newOnlyText: @Composable RowScope.() -> Unit = { Text("Solo preguntas nuevas · 20") }

    /**
     * bodySmall is read from MaterialTheme during composition, so the size follows whichever theme
     * is active when the item is drawn.
     */
    val levelFilterText: @Composable LazyItemScope.() -> Unit =
        { Text("El filtro de nivel se aplica a estas dos prácticas. Los temas débiles son los de peor porcentaje o menos practicados.", style = MaterialTheme.typography.bodySmall) }

    val formatChoiceText: @Composable RowScope.() -> Unit = { Text("Formato con elección de preguntas") }

    val demoContentText: @Composable LazyItemScope.() -> Unit =
        { Text("El contenido de la demo y lo desbloqueado está incluido para estudiar offline. La escucha necesita una voz española offline instalada en Android.", style = MaterialTheme.typography.bodySmall) }

    val startText: @Composable RowScope.() -> Unit = { Text("Empezar") }

    val continueCurrentText: @Composable RowScope.() -> Unit = { Text("Continuar el actual") }

    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * With no receiver, this block fits a slot typed as a plain composable, unlike the RowScope
     * button labels, and the same holds for testInProgressText and replaceHintText.
     */
    val simulationDurationText: @Composable () -> Unit = { Text("Duración del simulacro") }

    val replaceText: @Composable RowScope.() -> Unit = { Text("Sustituir") }

    val continueText: @Composable RowScope.() -> Unit = { Text("Continuar") }

    val testInProgressText: @Composable () -> Unit = { Text("Hay un test en curso") }

    /**
     * This wording says an unfinished test reaches the history only when it is finished, so it
     * must stay in step with how saving actually works.
     */
    val replaceHintText: @Composable () -> Unit =
        { Text("Puedes continuarlo o sustituirlo por esta práctica. Solo se guarda en el historial al finalizar.") }

    /**
     * Blocks with the same text are separate instances, one per dialog, so editing one label leaves
     * the others unchanged.
     */
    val flashUnderstoodText: @Composable RowScope.() -> Unit = { Text("Entendido") }

    val removeDateText: @Composable RowScope.() -> Unit = { Text("Quitar fecha") }

    val readText: @Composable RowScope.() -> Unit = { Text("Leer") }

    val cardsText: @Composable RowScope.() -> Unit = { Text("Tarjetas") }

    val openTopicText: @Composable RowScope.() -> Unit = { Text("Abrir tema") }

    val changeTimeText: @Composable RowScope.() -> Unit = { Text("Cambiar hora") }

    val examDateSaveText: @Composable RowScope.() -> Unit = { Text("Guardar") }

    val examDateCancelText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    val reminderSaveText: @Composable RowScope.() -> Unit = { Text("Guardar") }

    val reminderCancelText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    val reminderTimeText: @Composable () -> Unit = { Text("Hora del recordatorio") }
}
