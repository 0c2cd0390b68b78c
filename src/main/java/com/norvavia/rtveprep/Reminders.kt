/*
 * Keeps one daily study reminder. The chosen hour and minute live in private shared preferences
 * and read as 20:00 until set. ensureScheduled turns them into a single wake-up alarm.
 * ReminderReceiver, fired by that alarm, posts the notification and calls ensureScheduled again.
 * Each alarm fires once, so the daily chain continues only through that call.
 */
package com.norvavia.rtveprep

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.ZoneId

/** The daily study reminder: one alarm at the chosen time, kept in preferences. */
object Reminders {
    private const val PREFS = "reminders-v1"
    private const val CHANNEL = "study-reminder"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun hour(context: Context) = prefs(context).getInt("hour", 20)
    fun minute(context: Context) = prefs(context).getInt("minute", 0)

    fun setTime(context: Context, hour: Int, minute: Int) {
        // commit writes synchronously, so ensureScheduled reads back the new hour and minute.
        prefs(context).edit().putInt("hour", hour).putInt("minute", minute).commit()
        ensureScheduled(context)
    }

    /** Sets the one alarm for the next chosen time; a new call replaces the old alarm. */
    fun ensureScheduled(context: Context) {
        val trigger = ReminderTime.nextTrigger(System.currentTimeMillis(), hour(context), minute(context), ZoneId.systemDefault())
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        alarms.set(AlarmManager.RTC_WAKEUP, trigger, alarmIntent(context))
    }

    /**
     * Each call builds an equal PendingIntent, with request code 0 and the same receiver intent.
     * AlarmManager.set therefore replaces the earlier alarm instead of adding a second one.
     */
    private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    internal fun notify(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // This builder needs a channel. Creating it again with the same id does not make a
        // duplicate.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Recordatorio de estudio", NotificationManager.IMPORTANCE_DEFAULT))
        // A tap opens MainActivity with openScreen set to "plan". CLEAR_TOP reuses a running
        // MainActivity instead of stacking another one.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("openScreen", "plan")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Hora de estudiar")
            .setContentText("Revisa tu plan de hoy y sigue con tu racha.")
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        // The fixed id 1 makes a new reminder replace one that is still showing.
        manager.notify(1, notification)
    }
}

/** Posts the reminder and sets the alarm for the next day. */
class ReminderReceiver : BroadcastReceiver() {
    /**
     * The alarm fires only once, so the next day's alarm exists only because of the
     * ensureScheduled call here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Reminders.notify(context)
        Reminders.ensureScheduled(context)
    }
}
