/*
 * Sets up alarms for event reminders and owns the notification channel and offset list that
 * ReminderReceiver checks against. schedule always cancels an event's existing alarms first, then
 * sets one alarm per valid future offset, exact when allowed and inexact otherwise.
 * rescheduleUpcoming reruns schedule for events loaded from the database on a background executor,
 * then refreshes the month widget.
 */
package de.ixsarel.lvtonbao

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.concurrent.TimeUnit

object ReminderScheduler {
    const val channelId = "lvtonbao_schedule"
    /**
     * Offsets are minutes before start: 7 days, 3 days, 1 day, 2 hours and at start.
     */
    val supportedOffsets = listOf(10080, 4320, 1440, 120, 0)

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(channelId, "律师日程提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "开庭、法律期限和个人日程提醒"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Below Android 12 no exact-alarm grant is needed.
     */
    fun exactAllowed(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    private fun alarmIntent(context: Context, eventId: Long, offset: Int): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "de.ixsarel.lvtonbao.EVENT_REMINDER"
            // All alarms share request code 0, so the per-event, per-offset data URI is what keeps
            // their PendingIntents distinct and lets cancel target each one.
            data = Uri.parse("lvtonbao://alarm/$eventId/$offset")
            putExtra("event_id", eventId)
            putExtra("remind_before", offset)
        }
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Every supported offset is cancelled, not just those in the event's list, so offsets removed
     * from the list lose their alarms too.
     */
    fun cancel(context: Context, event: LocalEvent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        supportedOffsets.forEach { offset ->
            alarmManager.cancel(alarmIntent(context, event.id, offset))
        }
    }

    fun schedule(context: Context, event: LocalEvent) {
        // Cancelling first makes schedule a replace, so unsaved or non-pending events end up with
        // no alarms.
        cancel(context, event)
        if (event.id <= 0L || event.status != "pending") return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val startMillis = CalendarEngine.epochMillis(event)
        val now = System.currentTimeMillis()
        // Triggers more than 3650 days ahead are skipped.
        val horizon = now + TimeUnit.DAYS.toMillis(3650)
        // Example: "1440,120,abc,120,5" yields [1440, 120]; unparsable, unsupported and repeated
        // values are dropped.
        val offsets = event.reminders.split(",")
            .mapNotNull { it.toIntOrNull() }
            .filter { it in supportedOffsets }
            .distinct()
        for (offset in offsets) {
            val triggerAt = startMillis - TimeUnit.MINUTES.toMillis(offset.toLong())
            // Reminder times already past are not set.
            if (triggerAt <= now || triggerAt > horizon) continue
            val pendingIntent = alarmIntent(context, event.id, offset)
            try {
                if (exactAllowed(context)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } else {
                    // Inexact delivery where the exact-alarm grant is absent.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                }
            } catch (_: SecurityException) {
                // Falls back to an inexact alarm.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
        }
    }

    fun rescheduleUpcoming(context: Context) {
        CalendarEngine.executor.execute {
            try {
                val dao = EventDatabase.get(context).events()
                // The lower bound is the ISO date eight days before today, passed as text to the
                // query.
                val recentLowerBound = CalendarEngine.today().minusDays(8).toString()
                dao.upcoming(recentLowerBound).forEach { schedule(context, it) }
                MonthWidget.refresh(context)
            } catch (_: Exception) {
                // Rescheduling failures are ignored.
            }
        }
    }
}
