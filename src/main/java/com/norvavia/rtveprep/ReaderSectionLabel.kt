/*
 * Draws a row label from the 1-based position and the title, so index 0 with title Intro reads "1.
 * Intro".
 */
package com.norvavia.rtveprep

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ReaderSectionLabel(
    private val index: Int,
    private val section: Section
) {
    @Composable
    fun RowScope.invoke() {
        Text("${index + 1}. ${section.title}")
    }
}
