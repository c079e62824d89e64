/*
 * Handles a fired reminder alarm by rechecking it against the stored event and, if it still
 * applies, posting a notification that opens the calendar at that event's day. The work runs on
 * CalendarEngine.executor after goAsync, and the pending result is finished in every path,
 * including early returns and exceptions.
 */
package de.ixsarel.lvtonbao

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.TimeUnit

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the action set by ReminderScheduler.alarmIntent is handled.
        if (intent.action != "de.ixsarel.lvtonbao.EVENT_REMINDER") return
        val eventId = intent.getLongExtra("event_id", -1L)
        val offset = intent.getIntExtra("remind_before", -1)
        if (eventId <= 0L || offset !in ReminderScheduler.supportedOffsets) return
        // goAsync keeps the broadcast alive while the database read runs off the main thread;
        // result.finish must follow or the broadcast is held until it times out.
        val result = goAsync()
        CalendarEngine.executor.execute {
            try {
                val dao = EventDatabase.get(context).events()
                val event = dao.byId(eventId) ?: return@execute
                // Alarms for events that are no longer pending are dropped.
                if (event.status != "pending") return@execute
                // An alarm whose offset was removed from the event's reminder list after
                // scheduling is ignored.
                if (offset !in event.reminders.split(",").mapNotNull { it.toIntOrNull() }) return@execute
                val startMillis = CalendarEngine.epochMillis(event)
                val now = System.currentTimeMillis()
                val reminderMillis = startMillis - TimeUnit.MINUTES.toMillis(offset.toLong())
                // Deliveries up to one hour after the event start still notify.
                if (now < reminderMillis || now >= startMillis + TimeUnit.HOURS.toMillis(1)) return@execute
                // The channel must exist before posting on it.
                ReminderScheduler.createChannel(context)
                // On Android 13 and later, nothing is posted without the notification permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) return@execute

                val calendarIntent = Intent(context, CalendarActivity::class.java).apply {
                    putExtra("selected_day", event.dayKey)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The event id as request code keeps each event's tap intent separate, and
                // FLAG_UPDATE_CURRENT refreshes its selected_day extra.
                val contentIntent = PendingIntent.getActivity(
                    context,
                    eventId.toInt(),
                    calendarIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // Labels cover the supported offsets in minutes; offset 0 falls to the else label.
                val label = when (offset) {
                    10080 -> "提前7天"
                    4320 -> "提前3天"
                    1440 -> "提前1天"
                    120 -> "提前2小时"
                    else -> "日程开始"
                }
                val detail = "${CalendarEngine.shortTime(event)} ${event.title}${if (event.location.isBlank()) "" else " · ${event.location}"}"
                val notification = Notification.Builder(context, ReminderScheduler.channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("律通宝 · $label")
                    .setContentText(detail)
                    .setStyle(Notification.BigTextStyle().bigText(detail))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .build()
                // Each event and offset pair gets its own id, e.g. event 5 with offset 120 gives
                // 5*31+120 = 275; the mask keeps it non-negative after Int overflow.
                val notificationId = ((eventId.toInt() * 31 + offset) and 0x7fffffff)
                context.getSystemService(NotificationManager::class.java).notify(notificationId, notification)
            } catch (_: Exception) {
                // A failed reminder is dropped silently.
            } finally {
                result.finish()
            }
        }
    }
}
