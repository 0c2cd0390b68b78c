package com.norvavia.rtveprep

/**
 * Every field after legal has a default, so it can be left out when building a Topic.
 */
data class Topic(
        val id: Int,
        val title: String,
        val program: String,
        val sections: List<Section>,
        val vitals: List<String>,
        val sourceUrl: String,
        val legal: LegalText?,
        // Subtemas enumerados en el índice del tema.
        val objectives: List<String> = emptyList(),
        // Normativa asociada al tema.
        val appliedTitle: String = "",
        val appliedSource: String = "",
        // Etapa de desarrollo del contenido del tema.
        val contentStage: String = "",
        val developedUnits: Int = 0,
        val cards: List<StudyCard> = emptyList(),
)
