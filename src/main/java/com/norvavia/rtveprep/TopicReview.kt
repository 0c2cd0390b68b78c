package com.norvavia.rtveprep

// Contadores de repaso por tema.
//   seen      = flashcards de ese tema mostradas en modo Repaso.
//   retained  = repasos que se supieron.
//   pending   = repasos donde se falló.
data class TopicReview(
        val seen: Int = 0,
        val retained: Int = 0,
        val pending: Int = 0,
)
