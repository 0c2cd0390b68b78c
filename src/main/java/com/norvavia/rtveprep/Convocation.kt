/*
 * Holds a convocation's descriptive and legal text, source URL, specialties with a default
 * specialty id, and an optional pack.
 */
package com.norvavia.rtveprep

data class Convocation(
    val id: String,
    val name: String,
    val subtitle: String,
    val status: String,
    val sourceUrl: String,
    val defaultSpecialtyId: String,
    val specialties: List<Specialty>,
    val pack: Pack?,
    val editorialNotice: String,
    val legalNotice: String,
)
