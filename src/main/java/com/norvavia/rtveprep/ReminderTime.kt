/*
 * Computes the next daily reminder instant in a given zone and formats its HH:mm label.
 */
package com.norvavia.rtveprep

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

object ReminderTime {
    fun nextTrigger(now: Long, hour: Int, minute: Int, zone: ZoneId): Long {
        require(hour in 0..23 && minute in 0..59)
        val zoned = Instant.ofEpochMilli(now).atZone(zone)
        var trigger = zoned.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A slot equal to now also moves ahead; e.g. now 08:30, target 08:00 gives tomorrow 08:00.
        if (!trigger.toInstant().isAfter(Instant.ofEpochMilli(now))) trigger = trigger.plusDays(1)
        return trigger.toInstant().toEpochMilli()
    }

    fun label(hour: Int, minute: Int): String = "%02d:%02d".format(Locale.ROOT, hour, minute)
}
