package com.norvavia.rtveprep

// Motor de planificación del estudio: reparto diario hasta el examen, racha y temas a reforzar.

object StudyPlan {
        /**
         * Same value that reviewDays returns once 35 or more days are left.
         */
        const val REVIEW_DAYS = 7

        // Metas de retos diarios que se ofrecen como base para "a mi ritmo".
        val dailyGoals: List<Int> = listOf(10, 20, 30, 50, 80)

        // Días reservados a repaso al final del periodo: un 20 % de los días restantes (mínimo 1,
        // nunca más que los que quedan). Cuando quedan 35 días o más se reservan 7.
        fun reviewDays(daysLeft: Int): Int {
                if (daysLeft <= 0) return 0
                if (daysLeft >= 35) return REVIEW_DAYS
                // Examples: 3 days left gives ceil(0.6) = 1, and 34 days gives ceil(6.8) = 7. With
                // 1 day left, the single day becomes review.
                return kotlin.math.ceil(daysLeft * 0.20).toInt().coerceAtLeast(1).coerceAtMost(daysLeft)
        }

        // Reparto uniforme redondeado para arriba.
        private fun perDay(amount: Int, days: Int): Int =
                if (amount <= 0) 0 else Math.ceil(amount.toDouble() / days.coerceAtLeast(1)).toInt()

        // Plan determinista: misma fecha + mismo estado -> mismo plan.
        fun compute(
                today: Long,
                examDay: Long?,
                totalSections: Int,
                readSections: Int,
                totalQuestions: Int,
                seenQuestions: Int,
                dailyGoal: Int,
        ): PlanResult {
                // Reading or seeing more than the total clamps the remainder to 0 rather than
                // going negative.
                val sectionsLeft = (totalSections - readSections).coerceAtLeast(0)
                val questionsLeft = (totalQuestions - seenQuestions).coerceAtLeast(0)
                // The goal is at least 1, so the recommended questions are never 0 in the study
                // branch.
                val goal = dailyGoal.coerceAtLeast(1)

                // With no exam date, the daily questions are capped by what is left, so they can
                // reach 0.
                if (examDay == null) {
                        // Sin fecha: las secciones se reparten en 60 días y las preguntas siguen la meta diaria.
                        return PlanResult(
                                null, sectionsLeft, questionsLeft, 0, 0,
                                perDay(sectionsLeft, 60), kotlin.math.min(goal, questionsLeft), goal, "sin-fecha",
                        )
                }
                // today and examDay are day numbers, so their difference is the whole days
                // remaining.
                val daysLeft = (examDay - today).toInt()
                // After the exam or on its day, every daily rate is 0 and nothing is shared out.
                if (daysLeft < 0) return PlanResult(daysLeft, sectionsLeft, questionsLeft, 0, 0, 0, 0, goal, "pasado")
                if (daysLeft == 0) return PlanResult(0, sectionsLeft, questionsLeft, 0, 0, 0, 0, goal, "examen")

                val reviewDays = reviewDays(daysLeft)
                val studyDays = daysLeft - reviewDays
                // Quedan tan pocos días que todos son de repaso: no hay reparto de contenido nuevo.
                if (studyDays <= 0) {
                        // For example, 1 day left gives 1 review day and 0 study days.
                        return PlanResult(daysLeft, sectionsLeft, questionsLeft, reviewDays, 0, 0, 0, goal, "repaso")
                }
                val sectionsPerDay = perDay(sectionsLeft, studyDays)
                val questionsPerDay = perDay(questionsLeft, studyDays)
                // Siempre permitimos avanzar como mínimo la meta; si el ritmo de repartir es mayor, lo usamos.
                val recommendedQuestions = maxOf(goal, questionsPerDay)
                return PlanResult(
                        daysLeft, sectionsLeft, questionsLeft, reviewDays, studyDays,
                        sectionsPerDay, questionsPerDay, recommendedQuestions, "estudio",
                )
        }

        // Racha por día activo. Parte de hoy; si hoy aún no hay actividad, cuenta desde ayer
        // (la racha no “se rompe” por no haberse conectado aún hoy).
        fun streak(activity: Map<Long, DayActivity>, today: Long): Int {
                var d = today
                if (activity[d]?.active != true) d -= 1
                var n = 0
                // Counts consecutive active days backwards and stops at the first gap or missing
                // day.
                while (activity[d]?.active == true) { n++; d -= 1 }
                return n
        }

        // Conserva solo los últimos keepDays días (hasta mañana) para que la actividad no crezca sin límite.
        fun prune(activity: Map<Long, DayActivity>, today: Long, keepDays: Int = 400): Map<Long, DayActivity> {
                val minDay = today - keepDays
                val maxDay = today + 1
                val out = mutableMapOf<Long, DayActivity>()
                // Keeps days in (today - keepDays, today + 1]. With the default of 400, that is
                // 401 days including tomorrow.
                for ((d, v) in activity) if (d > minDay && d <= maxDay) out[d] = v
                return out
        }

        // Sugerencias “por dónde reforzar”: la mayor entre la parte sin leer y la tasa de fallo
        // (esta solo cuenta con al menos 3 respuestas).
        fun weakness(t: TopicStat): Double {
                val unread = 1.0 - t.readFraction
                // With fewer than 3 answers, or no accuracy, the failure rate counts as 0.
                val acc = if (t.answered >= 3) t.accuracy else null
                val miss = if (acc != null) 1.0 - acc else 0.0
                return maxOf(unread, miss)
        }

        /**
         * Topics with weakness 0 are dropped, so the list can hold fewer than count.
         */
        fun suggestions(stats: List<TopicStat>, count: Int = 3): List<TopicStat> =
                stats
                        .map { stat -> stat to weakness(stat) }
                        .filter { (_, w) -> w > 0 }
                        // Desempate estable por id.
                        .sortedWith(compareByDescending<Pair<TopicStat, Double>> { it.second }.thenBy { it.first.id })
                        .take(count)
                        .map { it.first }

        // Ordena temas para el reparto del plan: con menos de 5 respuestas van primero los menos
        // practicados; con más evidencia manda la nota.
        fun weakTopics(stats: List<TopicStat>, count: Int = 3): List<Int> =
                stats
                        .filter { it.questions > 0 }
                        .sortedWith(
                                compareBy<TopicStat> { st ->
                                        if (st.answered < 5) st.answered / 10.0 - 1.0
                                        else st.accuracy ?: 0.0
                                }.thenBy { it.id },
                        )
                        .take(count)
                        .map { it.id }
}
