package com.norvavia.rtveprep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows one of three states: an empty deck, the current card, or an end-of-deck summary.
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
        // A blank or empty deck title falls back to the generic heading.
        Heading(
            model.cardDeckTitle.ifBlank { "Tarjetas" },
            "Responde de memoria antes de mostrar la respuesta y valora con sinceridad.",
        )
        when {
            deck.isEmpty() -> Text("No hay tarjetas para este tema todavía.")
            // The deck is finished once the position passes the last card, so a summary replaces
            // the card. The empty check above runs first, so an empty deck is never counted as
            // "reviewed".
            index >= deck.size -> {
                Card {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Uses the singular only for exactly one card.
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
                // `deck[index]` relies on the two branches above. Here the deck is non-empty and
                // the position is below its size.
                val (topic, card) = deck[index]
                // La respuesta empieza oculta en cada tarjeta nueva. rememberSaveable la conserva
                // al recrear la pantalla, con la tarjeta y su posición como clave.
                var revealed by rememberSaveable(card.id, index) { mutableStateOf(false) }
                Text(
                    "Tarjeta ${index + 1} de ${deck.size} · Tema $topic",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Progress counts cards already done, not the current one. In a 4-card deck, card
                // 1 shows 0 and card 4 shows 0.75. The bar never reaches 1 because the summary has
                // no bar. The size is never zero here, since empty decks are handled above.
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
                // The rating buttons appear only after the answer is revealed, so a card cannot be
                // rated unseen.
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
                            // Ratings are 0, 1 and 2, in rising order of recall. The summary text
                            // says 0 and 1 come back as pending while 2 spaces the card further
                            // out.
                            OutlinedButton(onClick = { model.rateCard(0) }, modifier = Modifier.weight(1f)) {
                                Text("No lo sabía")
                            }
                            OutlinedButton(onClick = { model.rateCard(1) }, modifier = Modifier.weight(1f)) {
                                Text("Con dudas")
                            }
                            Button(onClick = { model.rateCard(2) }, modifier = Modifier.weight(1f)) {
                                Text("Lo sabía")
                            }
                        }
                    }
                }
                TextButton(onClick = { toggleHighlight(model, card) }) {
                    // The label depends only on whether the card id is in `vitalStars`. It flips
                    // only if that set changes after `toggleHighlight`.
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
