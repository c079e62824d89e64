/*
 * Shared calendar helpers: a single-thread executor, the zone named by COURT_ZONE, and conversions
 * of a stored day key plus minute of day. changed() updates reminders and the month widget after
 * an edit.
 */
package de.ixsarel.lvtonbao

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CalendarEngine {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val zone: ZoneId = ZoneId.of(COURT_ZONE)
    fun today(): LocalDate = LocalDate.now(zone)
    /**
     * The minute of day splits into hours and minutes, so 570 becomes 09:30 on dayKey's date in
     * zone; dayKey must be an ISO local date or parse throws.
     */
    fun epochMillis(event: LocalEvent): Long = LocalDate.parse(event.dayKey).atTime(event.timeMinutes / 60, event.timeMinutes % 60).atZone(zone).toInstant().toEpochMilli()
    fun shortTime(event: LocalEvent): String = if (event.allDay) "全天" else String.format(Locale.ROOT, "%02d:%02d", event.timeMinutes / 60, event.timeMinutes % 60)
    /**
     * The old event is cancelled before the new one is scheduled; a null event only cancels, and
     * the widget refreshes in every case.
     */
    fun changed(context: Context, event: LocalEvent?, old: LocalEvent? = null) {
        if (old != null) ReminderScheduler.cancel(context, old)
        if (event != null) ReminderScheduler.schedule(context, event)
        MonthWidget.refresh(context)
    }
}
