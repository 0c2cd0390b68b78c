package com.norvavia.rtveprep

/** A convocation-wide product that unlocks the specialties it lists. */
data class Pack(
    val productId: String,
    val name: String,
    val plannedPrice: String,
    val specialtyIds: Set<String>,
)
