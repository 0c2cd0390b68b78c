/*
 * Renders the question at a lazy-list index as a Card, pairing it with the session's recorded
 * answer for that question's id.
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable

class QuizItemContent(
    private val items: List<Question>,
    private val session: QuizSession,
    private val model: StudyModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List access throws.
        val q = items[index]
        val selected = session.answers[q.id]

        Card(
            content = QuizCardContent(index, q, session, selected, model)
        )
    }
}
