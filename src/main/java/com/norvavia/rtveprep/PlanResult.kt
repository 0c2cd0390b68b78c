package com.norvavia.rtveprep

/**
 * The study plan's figures. daysLeft is null without an exam date; mode is one of "sin-fecha",
 * "pasado", "examen", "repaso" or "estudio".
 */
data class PlanResult(
    val daysLeft: Int?,
    val sectionsLeft: Int,
    val questionsLeft: Int,
    val reviewDays: Int,
    val studyDays: Int,
    val sectionsPerDay: Int,
    val questionsPerDay: Int,
    val recommendedQuestions: Int,
    val mode: String,
)
