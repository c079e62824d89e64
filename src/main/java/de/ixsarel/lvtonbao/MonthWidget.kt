/*
 * Renders a home-screen widget that shows the current month as a Monday-first grid of six weeks.
 * Each day cell lists up to two events and opens the calendar at that day when tapped. Both
 * onUpdate and refresh lead into updateAll. updateAll runs on CalendarEngine's executor, reads the
 * month's events once and builds the same views for every widget id. Any exception ends the pass
 * with nothing logged.
 */
package de.ixsarel.lvtonbao

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

class MonthWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) = updateAll(context, manager, appWidgetIds)
    /**
     * refresh looks up the placed widget ids itself, so the ids are not passed in here.
     */
    override fun onEnabled(context: Context) = refresh(context)
    companion object {
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, MonthWidget::class.java))
            // The application context is passed because the work continues on another thread after
            // this call returns.
            if (ids.isNotEmpty()) updateAll(context.applicationContext, manager, ids)
        }
        private fun updateAll(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // The database read and the view building run here, off the caller's thread.
            CalendarEngine.executor.execute {
            try {
                val today = CalendarEngine.today()
                val month = YearMonth.from(today)
                val first = month.atDay(1)
                // The bounds are day 1 of this month and day 1 of the next, both as ISO date
                // strings.
                val last = month.plusMonths(1).atDay(1)
                // Cells later look up days by date.toString(), so an event only appears if its
                // dayKey uses that same yyyy-MM-dd form.
                val rows = EventDatabase.get(context).events().range(first.toString(), last.toString()).groupBy { it.dayKey }
                for (id in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_month)
                    views.setTextViewText(R.id.widget_header, "律通宝  ·  ${month.year}年${month.monthValue}月")
                    // addView appends to the grid, so the old rows must be cleared first.
                    views.removeAllViews(R.id.widget_grid)
                    // The grid starts on the Monday of the week containing the first of the month
                    val start = first.minusDays((first.dayOfWeek.value - 1).toLong())
                    // Six rows fit any month: a 31-day month that starts on a Sunday fills 1 + 28
                    // + 2 days across six rows.
                    for (week in 0 until 6) {
                        val row = RemoteViews(context.packageName, R.layout.widget_row)
                        for (day in 0 until 7) {
                            val date = start.plusDays((week * 7 + day).toLong())
                            val inner = date.monthValue == month.monthValue
                            // Cells from the next or previous month show only the day number.
                            val items = if (inner) rows[date.toString()].orEmpty() else emptyList()
                            val text = StringBuilder().append(date.dayOfMonth)
                            items.take(2).forEach { event -> text.append("\n")
                                // Timed events get the two-digit hour just before the title, so
                                // timeMinutes 570 gives "09".
                                if (!event.allDay) text.append(String.format(Locale.ROOT, "%02d", event.timeMinutes / 60))
                                text.append(event.title.take(5)) }
                            // With 5 events, two are listed and "+3项" follows.
                            if (items.size > 2) text.append("\n+${items.size - 2}项")
                            val cell = RemoteViews(context.packageName, R.layout.widget_cell)
                            cell.setTextViewText(R.id.widget_cell_text, text.toString())
                            cell.setTextColor(R.id.widget_cell_text, if (!inner) 0xFF9CA9B6.toInt() else if (today == date) 0xFF0B718D.toInt() else 0xFF213D58.toInt())
                            // Columns 5 and 6 are Saturday and Sunday, and today's highlight
                            // overrides their shading.
                            cell.setInt(R.id.widget_cell_text, "setBackgroundColor", if (today == date) 0xFFD9F4FB.toInt() else if (day >= 5) 0xFFF4F6FA.toInt() else 0xFFFFFFFF.toInt())
                            val open = Intent(context, CalendarActivity::class.java).apply { putExtra("selected_day", date.toString()); flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
                            // The yyyymmdd request code keeps each day's PendingIntent distinct.
                            // Otherwise FLAG_UPDATE_CURRENT would reuse one intent and overwrite
                            // its selected_day.
                            val pending = PendingIntent.getActivity(context, date.year * 10000 + date.monthValue * 100 + date.dayOfMonth, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            cell.setOnClickPendingIntent(R.id.widget_cell_text, pending)
                            row.addView(R.id.widget_row_cells, cell)
                        }
                        views.addView(R.id.widget_grid, row)
                    }
                    // The header opens the calendar with no selected_day extra.
                    val main = PendingIntent.getActivity(context, 90011, Intent(context, CalendarActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    views.setOnClickPendingIntent(R.id.widget_header, main)
                    manager.updateAppWidget(id, views)
                }
            } catch (_: Exception) { }
            }
        }
    }
}
