/*
 * Computes exam deadlines and remaining or elapsed time, and formats durations as a countdown
 * clock or as spent-time text. A non-positive duration means untimed: no deadline, null remaining
 * time and uncapped elapsed time.
 */
package com.norvavia.rtveprep

import java.util.Locale

object ExamTimer {
    const val MINUTE = 60_000L
    val durationsMinutes = listOf(0, 60, 70, 80, 90)
    /**
     * Any minute value outside the offered list, such as 75, falls back to 0, which means no
     * limit.
     */
    fun normalizeMinutes(minutes: Int) = if (minutes in durationsMinutes) minutes else 0
    fun deadline(startedAt: Long, durationMs: Long) = if (timed(durationMs)) startedAt + durationMs else Long.MAX_VALUE
    /**
     * If now is before startedAt, elapsed time counts as zero; a 60000 ms duration checked 70000
     * ms after the start gives 0.
     */
    fun remainingMs(startedAt: Long, durationMs: Long, now: Long): Long? =
        if (timed(durationMs)) (durationMs - (now - startedAt).coerceAtLeast(0)).coerceAtLeast(0) else null
    fun expired(startedAt: Long, durationMs: Long, now: Long) = remainingMs(startedAt, durationMs, now) == 0L
    fun elapsedMs(startedAt: Long, endedAt: Long, durationMs: Long): Long {
        if (startedAt <= 0 || endedAt <= 0) return 0
        val elapsed = (endedAt - startedAt).coerceAtLeast(0)
        // Timed exams cap at the duration, so finishing late reports no more than the limit.
        return if (timed(durationMs)) elapsed.coerceAtMost(durationMs) else elapsed
    }
    // Rounds up to whole seconds so a countdown shows 00:01 until it actually reaches zero.
    fun clock(ms: Long): String {
        val total = (ms.coerceAtLeast(0) + 999) / 1_000
        val hours = total / 3_600
        val minutes = total % 3_600 / 60
        val seconds = total % 60
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    }
    fun spent(ms: Long): String {
        // Truncates to whole seconds, unlike clock; 90061000 ms gives "1 día 1 h" and drops the
        // minutes and seconds.
        val total = ms.coerceAtLeast(0) / 1_000
        val days = total / 86_400
        val hours = total % 86_400 / 3_600
        val minutes = total % 3_600 / 60
        val seconds = total % 60
        return when {
            days > 0 -> "$days ${if (days == 1L) "día" else "días"} $hours h"
            hours > 0 -> "$hours h ${"%02d".format(Locale.ROOT, minutes)} min"
            minutes > 0 -> "$minutes min $seconds s"
            else -> "$seconds s"
        }
    }
    fun label(minutes: Int) = if (minutes <= 0) "Sin límite" else "$minutes min"
    fun timed(durationMs: Long) = durationMs > 0
}
