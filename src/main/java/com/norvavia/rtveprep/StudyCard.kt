package com.norvavia.rtveprep

// Tarjeta de repaso autocalificada. La respuesta correcta siempre es el material original.
data class StudyCard(val id: String, val front: String, val back: String)
