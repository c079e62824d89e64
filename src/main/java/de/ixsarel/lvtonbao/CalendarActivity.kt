/*
 * Shows a month calendar screen built entirely in code: a Monday-first grid, an agenda for the
 * selected day, and dialogs for adding, editing, deleting, syncing and handling conflicts. The
 * fields selected, month and items hold the screen state. Navigation changes selected or month and
 * calls load, which reads that month's events from EventDatabase on CalendarEngine.executor and
 * hands them back to the UI thread for render. Each edit or delete goes to the local database
 * first. Reminders are then rescheduled and MonthWidget refreshed, and a sync starts only when
 * SyncClient reports a session. createView must run before load or render, since both use the
 * lateinit views.
 */
package de.ixsarel.lvtonbao

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

class CalendarActivity : Activity() {
    private val navy = Color.rgb(17, 42, 73); private val teal = Color.rgb(21, 127, 149); private val gray = Color.rgb(110, 129, 146)
    private val bg = Color.rgb(244, 247, 251); private val ink = Color.rgb(34, 54, 76)
    /**
     * today is read once here, and again only by the today button. selected and month start from
     * it unless the selected_day extra overrides them. items holds only the events of month,
     * replaced by each load and read by render.
     */
    private var today = CalendarEngine.today(); private var selected = today; private var month = YearMonth.from(today); private var items = emptyList<LocalEvent>()
    private lateinit var monthTitle: TextView; private lateinit var dayTitle: TextView; private lateinit var grid: LinearLayout; private lateinit var agenda: LinearLayout
    private lateinit var quick: EditText; private lateinit var message: TextView
    /**
     * These hold the date and time buttons of the open edit dialog so the picker callbacks can
     * rewrite their labels. Each call to edit replaces them.
     */
    private var dateButtonRef: TextView? = null; private var timeButtonRef: TextView? = null

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(9) is 24.75, which becomes 24.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Every shape has 9dp rounded corners. A 1dp border is drawn only when stroke is nonzero, so
     * 0, which is fully transparent, means no border.
     */
    private fun shape(color: Int, stroke: Int = 0) = GradientDrawable().apply { setColor(color); cornerRadius = dp(9).toFloat(); if (stroke != 0) setStroke(dp(1), stroke) }
    private fun tv(value: String, size: Float = 13f, color: Int = ink, bold: Boolean = false) = TextView(this).apply { text = value; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD) }
    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Adds view at full width and wrapped height; top and bottom are margins given in dp and
     * converted here.
     */
    private fun add(parent: LinearLayout, view: View, top: Int = 0, bottom: Int = 0) { parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top); bottomMargin = dp(bottom) }) }
    /**
     * A button is a bold, centred TextView on a rounded white background with a light border, and
     * it calls handler on each click.
     */
    private fun btn(title: String, handler: () -> Unit) = tv(title, 13f, navy, true).apply { setPadding(dp(12), dp(11), dp(12), dp(11)); background = shape(Color.WHITE, Color.rgb(215, 227, 237)); gravity = Gravity.CENTER; setOnClickListener { handler() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selected_day extra must be ISO yyyy-MM-dd text. If it is absent, today is used. A
        // malformed value throws into the empty catch, which leaves selected and month at their
        // defaults.
        try {
            val requested = intent.getStringExtra("selected_day") ?: today.toString()
            selected = LocalDate.parse(requested); month = YearMonth.from(selected)
        } catch (e: Exception) {
        }
        // The notification channel is created before anything can schedule reminders. createView
        // must come before load, because load returns early while grid is unset.
        ReminderScheduler.createChannel(this); createView(); load()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the same parsing as onCreate for an intent delivered to the running activity. On a
        // bad value, selected and month keep their current values, and the screen reloads either
        // way.
        try {
            val requested = intent.getStringExtra("selected_day") ?: today.toString()
            selected = LocalDate.parse(requested); month = YearMonth.from(selected)
        } catch (e: Exception) {
        }
        load()
    }
    /**
     * Reloads on every return to the screen once the views exist, and also syncs when a session is
     * present.
     */
    override fun onResume() { super.onResume(); if (::grid.isInitialized) { load(); if (SyncClient.hasSession(applicationContext)) startSync() } }

    /**
     * Builds the view tree once: a fixed header, then a scrolling body with the status line,
     * account buttons, month navigation, quick entry, weekday header, grid, agenda and utility
     * buttons. Only the views that later code changes are kept in fields.
     */
    private fun createView() {
        val root = vertical(); root.setBackgroundColor(bg); setContentView(root)
        val header = vertical().apply { setPadding(dp(18), dp(18), dp(18), dp(17)); setBackgroundColor(navy) }
        add(header, tv("律通宝 · 智能日程", 22f, Color.WHITE, true)); add(header, tv("原生月历  /  离线可用  /  手机桌面小组件", 12f, Color.rgb(165, 199, 213)), 6)
        root.addView(header)
        val scroll = ScrollView(this).apply { isFillViewport = true }
        // Height 0 with weight 1 makes the scroll view fill all space left under the header.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val body = vertical().apply { setPadding(dp(10), dp(14), dp(10), dp(30)) }; scroll.addView(body)
        message = tv("本机离线日程 · 需要登录才能安全同步 MySQL", 12f, gray).apply { setPadding(dp(9), dp(9), dp(9), dp(9)); background = shape(Color.rgb(232, 242, 245)) }
        add(body, message, bottom = 10)

        val userActions = row(); userActions.addView(btn("登录 / 账户") { openSyncDialog() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        userActions.addView(btn("立即同步") { startSync() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) }); add(body, userActions, bottom = 14)

        add(body, btn("同步冲突处理（有冲突提示时使用）") { resolveConflicts() }, bottom = 12)

        // The arrows move month only and leave selected where it was. The today button also
        // re-reads today before jumping to it.
        val monthActions = row(); monthActions.addView(btn("‹") { month = month.minusMonths(1); load() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        monthTitle = tv("", 19f, navy, true).apply { gravity = Gravity.CENTER }; monthActions.addView(monthTitle, LinearLayout.LayoutParams(0, MATCH_PARENT, 4f))
        monthActions.addView(btn("›") { month = month.plusMonths(1); load() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        monthActions.addView(btn("今天") { today = CalendarEngine.today(); selected = today; month = YearMonth.from(today); load() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 2f))
        add(body, monthActions, 2, 9)

        val quickRow = row(); quick = EditText(this).apply { isSingleLine = true; textSize = 13f; hint = "例：2027年8月8日9点开庭"; setPadding(dp(11), dp(10), dp(11), dp(10)); background = shape(Color.WHITE, Color.rgb(215, 227, 237)) }
        quickRow.addView(quick, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); quickRow.addView(btn("智能新增") { parseQuick() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(7) }); add(body, quickRow, bottom = 12)

        // The labels run Monday to Sunday to match the grid, whose weeks start on Monday.
        val weekHeader = row(); listOf("一", "二", "三", "四", "五", "六", "日").forEach { weekHeader.addView(tv(it, 12f, gray, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, dp(28), 1f)) }
        add(body, weekHeader); grid = vertical(); add(body, grid)

        val selectedRow = row(); dayTitle = tv("", 17f, navy, true); selectedRow.addView(dayTitle, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        selectedRow.addView(btn("＋ 添加") { edit() }); add(body, selectedRow, 18, 12)
        agenda = vertical(); add(body, agenda)

        val utility = row(); utility.addView(btn("提醒权限") { reminderSettings() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        utility.addView(btn("网页版日程") { openWeb() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        // This button ends the calendar with finish, returning to the activity beneath it in the
        // task.
        utility.addView(btn("法院短信") { finish() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        add(body, utility, 18, 10)
        add(body, tv("提示：长按日期可添加，点按日程可编辑或删除。桌面长按空白处添加“律通宝月历”小组件。提醒以系统实际授权及电池策略为准。", 12f, gray), 12)
    }

    private fun load() {
        // Returns until the views exist. start is the first day of month and end the first day of
        // the next month, both as ISO text passed to range.
        if (!::grid.isInitialized) return
        val start = month.atDay(1).toString(); val end = month.plusMonths(1).atDay(1).toString()
        // The query runs off the main thread. Rows are applied on the UI thread only if the
        // activity is still alive, and an exception becomes a short toast.
        CalendarEngine.executor.execute {
            try {
                val rows = EventDatabase.get(this).events().range(start, end)
                runOnUiThread { if (!isFinishing && !isDestroyed) { items = rows; render() } }
            } catch (e: Exception) {
                runOnUiThread { if (!isFinishing) Toast.makeText(this, "本地日程加载失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun render() {
        monthTitle.text = "${month.year}年 ${month.monthValue}月"; grid.removeAllViews()
        // start steps back from the first of the month to its Monday. dayOfWeek runs from 1 for
        // Monday to 7 for Sunday, so a month beginning on a Thursday (4) starts the grid three
        // days earlier. byDay groups items by their dayKey text.
        val first = month.atDay(1); val start = first.minusDays((first.dayOfWeek.value - 1).toLong()); val byDay = items.groupBy { it.dayKey }
        // Counts the rows needed. A 31-day month starting Monday gives (31+1-2)/7+1 = 5, one
        // starting Sunday gives (31+7-2)/7+1 = 6, and a 28-day month starting Monday gives 27/7+1
        // = 4.
        val weeks = ((month.lengthOfMonth() + first.dayOfWeek.value - 2) / 7) + 1
        for (week in 0 until weeks) {
            val weekRow = row().apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
            for (index in 0 until 7) {
                // outside marks leading or trailing days that belong to the neighbouring months;
                // they get a grey cell and a pale number.
                val date = start.plusDays((week * 7 + index).toLong()); val outside = YearMonth.from(date) != month
                // A tap re-renders from items already in memory, or loads the neighbouring month
                // of a day outside it. A long press also opens a new event on that day.
                val cell = vertical().apply { minimumHeight = dp(88); background = shape(if (selected == date) Color.rgb(226, 244, 249) else if (outside) Color.rgb(239, 242, 246) else Color.WHITE, if (selected == date) teal else Color.rgb(225, 231, 239)); setPadding(dp(3), dp(4), dp(3), dp(4)); setOnClickListener { selected = date; if (outside) { month = YearMonth.from(date); load() } else render() }; setOnLongClickListener { selected = date; edit(); true } }
                cell.addView(tv(date.dayOfMonth.toString(), 12f, if (date == today) teal else if (outside) Color.rgb(173, 185, 198) else navy, date == today), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(4) })
                // Days outside month show no events; items holds only this month's rows anyway.
                val dayItems = if (outside) emptyList() else byDay[date.toString()].orEmpty()
                // Each cell shows at most two events. A timed event's label is its two-digit hour
                // plus the first four characters of its title, so timeMinutes 570 gives 09
                // followed by the title. All-day events show the title alone. Text colour follows
                // category, and tapping a label edits that event.
                dayItems.take(2).forEach { event -> val label = (if (event.allDay) "" else String.format(Locale.ROOT, "%02d", event.timeMinutes / 60)) + event.title.take(4); cell.addView(tv(label, 9.5f, when (event.category) { "hearing" -> Color.rgb(49, 104, 174); "deadline" -> Color.rgb(183, 122, 35); "meeting" -> Color.rgb(55, 131, 99); else -> Color.rgb(52, 125, 145) }, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; background = shape(Color.rgb(237, 244, 252)); setPadding(dp(2), dp(2), dp(1), dp(2)); setOnClickListener { selected = date; edit(event) } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(3) }) }
                // Counts the events beyond the two shown; five events on a day show a +3 marker.
                if (dayItems.size > 2) add(cell, tv("+${dayItems.size - 2}项", 10f, gray))
                // The last column has no end margin, so the seven equal-weight cells reach the
                // right edge.
                weekRow.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(if (index == 6) 0 else 2); bottomMargin = dp(2) })
            }
            grid.addView(weekRow)
        }
        dayTitle.text = "${selected.year}年${selected.monthValue}月${selected.dayOfMonth}日"; agenda.removeAllViews()
        // The agenda lists every event of selected in the order items holds them. If selected lies
        // outside month, items has none of its events and the empty message is shown.
        val selectedItems = items.filter { it.dayKey == selected.toString() }
        if (selectedItems.isEmpty()) { add(agenda, tv("当天暂无日程，点右侧“添加”即可新增。", 13f, gray).apply { setPadding(dp(12), dp(22), dp(12), dp(22)) }); return }
        selectedItems.forEach { event ->
            val card = row().apply { background = shape(Color.WHITE, Color.rgb(225, 232, 240)); setPadding(dp(13), dp(13), dp(13), dp(13)); setOnClickListener { edit(event) } }
            card.addView(tv(CalendarEngine.shortTime(event), 12f, teal, true), LinearLayout.LayoutParams(dp(58), WRAP_CONTENT))
            val details = vertical(); add(details, tv(event.title + if (event.status == "completed") "  ✓" else "", 14f, ink, true))
            // An unknown or missing category falls back to the same label as task.
            val category = mapOf("hearing" to "开庭", "deadline" to "期限", "meeting" to "会议", "task" to "待办", "other" to "其他")[event.category] ?: "待办"
            // A blank location is dropped so no lone separator appears.
            add(details, tv(listOf(category, event.location).filter { it.isNotBlank() }.joinToString(" · "), 12f, gray), 5)
            card.addView(details, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); add(agenda, card, bottom = 7)
        }
    }

    private fun parseQuick() {
        // Parses against a freshly read today rather than the field; null means no date was
        // recognised. On success the calendar jumps to the parsed day, and the result opens as a
        // new, unsaved event with a note asking the user to check it.
        val parsed = NaturalEventParser.parse(quick.text.toString(), CalendarEngine.today())
        if (parsed == null) { Toast.makeText(this, "无法识别日期，请输入如：2027年8月8日上午9点开庭", Toast.LENGTH_LONG).show(); return }
        selected = LocalDate.parse(parsed.dayKey); month = YearMonth.from(selected)
        edit(parsed.copy(notes = "来自手动文本识别，保存前请核对日期和时间。"), true)
    }

    /**
     * With no existing event, a blank one is started on selected at 9*60 = 540 minutes, that is
     * 09:00. An event from the parser arrives pre-filled but still counts as new, so saving
     * creates a row rather than updating one, and no delete button appears.
     */
    private fun edit(existing: LocalEvent? = null, fromParser: Boolean = false) {
        val creating = existing == null || fromParser; val source = existing ?: LocalEvent(title = "", dayKey = selected.toString(), timeMinutes = 9 * 60)
        // date and timeMinutes are local variables captured by the picker callbacks and read back
        // when Save is pressed.
        var date = LocalDate.parse(source.dayKey); var timeMinutes = source.timeMinutes
        val box = vertical().apply { setPadding(dp(18), dp(8), dp(18), dp(3)) }
        val title = EditText(this).apply { isSingleLine = true; setText(source.title); hint = "事项，例如：张某案件开庭"; filters = arrayOf(InputFilter.LengthFilter(180)) }
        val location = EditText(this).apply { isSingleLine = true; setText(source.location); hint = "地点，例如：第三审判庭" }
        val notes = EditText(this).apply { setText(source.notes); hint = "备注（可选）"; minLines = 2 }
        add(box, tv("事项名称 *", 12f, gray, true), 6); add(box, title)
        // DatePickerDialog months are zero-based, hence -1 when opening the picker and +1 when
        // reading its result.
        val dateButton = btn("日期：$date") { DatePickerDialog(this, { _, year, monthValue, day -> date = LocalDate.of(year, monthValue + 1, day); dateButtonRef?.text = "日期：$date" }, date.year, date.monthValue - 1, date.dayOfMonth).show() }
        dateButtonRef = dateButton
        add(box, dateButton, 9)
        // Formats minutes as hh:mm, so 570 shows 09:30; the picker writes hour*60+minute back into
        // timeMinutes.
        val timeButton = btn("时间：${String.format(Locale.ROOT, "%02d:%02d", timeMinutes / 60, timeMinutes % 60)}") { TimePickerDialog(this, { _, hour, minute -> timeMinutes = hour * 60 + minute; timeButtonRef?.text = "时间：" + String.format(Locale.ROOT, "%02d:%02d", hour, minute) }, timeMinutes / 60, timeMinutes % 60, true).show() }
        timeButtonRef = timeButton
        add(box, timeButton, 8)
        // Checking all day disables the time button, and the button's starting state follows the
        // source event.
        val allDay = CheckBox(this).apply { text = "全天事项"; isChecked = source.allDay; setOnCheckedChangeListener { _, checked -> timeButton.isEnabled = !checked } }; timeButton.isEnabled = !allDay.isChecked; add(box, allDay, 6)
        add(box, tv("地点", 12f, gray, true), 8); add(box, location)
        val categories = listOf("开庭", "法律期限", "会议", "待办", "其他"); val codes = listOf("hearing", "deadline", "meeting", "task", "other")
        // codes matches categories by index. An unknown category makes indexOf return -1, which is
        // coerced to 0, so the first entry is chosen.
        val spinner = Spinner(this).apply { adapter = ArrayAdapter(this@CalendarActivity, android.R.layout.simple_spinner_dropdown_item, categories); setSelection(codes.indexOf(source.category).coerceAtLeast(0)) }
        add(box, tv("分类", 12f, gray, true), 8); add(box, spinner)
        add(box, tv("提醒时间（可以多选）", 12f, gray, true), 12)
        // Reminders are stored as comma-separated minute offsets, for example 1440,120 for one day
        // and two hours before. An empty string splits into a single empty entry that matches no
        // choice.
        val selectedReminders = source.reminders.split(",").toSet()
        val reminderChoices = listOf(10080 to "提前7天", 4320 to "提前3天", 1440 to "提前1天", 120 to "提前2小时", 0 to "事项开始时")
        // Each CheckBox is added straight into box here, so the reminder boxes sit after their
        // heading and before the done box. Each is paired with its minute offset for saving.
        val reminderChecks = reminderChoices.map { (minutes, label) -> CheckBox(this).apply { text = label; isChecked = selectedReminders.contains(minutes.toString()); textSize = 13f; box.addView(this) } to minutes }
        val done = CheckBox(this).apply { text = "已完成"; isChecked = source.status == "completed" }; add(box, done, 6)
        add(box, tv("备注", 12f, gray, true), 8); add(box, notes)
        val scroll = ScrollView(this).apply { addView(box) }
        // The buttons get null listeners here and real ones in the show listener, so Save can
        // refuse an empty title without the dialog closing.
        val dialog = AlertDialog.Builder(this).setTitle(if (creating) "新增日程" else "编辑日程").setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存", null).apply { if (!creating) setNeutralButton("删除", null) }.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = title.text.toString().trim(); if (name.isEmpty()) { title.error = "请填写事项名称"; return@setOnClickListener }
                // Joins the ticked offsets in list order; ticking one day and two hours gives
                // 1440,120, and ticking none gives an empty string.
                val reminders = reminderChecks.filter { it.first.isChecked }.joinToString(",") { it.second.toString() }
                // An all-day event stores timeMinutes as 0. Location and notes are trimmed and
                // capped at 240 and 5000 characters. A new updatedAt and syncState dirty mark the
                // row as changed locally, while copy keeps id and remoteId from source.
                val result = source.copy(title = name, dayKey = date.toString(), timeMinutes = if (allDay.isChecked) 0 else timeMinutes, allDay = allDay.isChecked, category = codes[spinner.selectedItemPosition], location = location.text.toString().trim().take(240), notes = notes.text.toString().trim().take(5000), status = if (done.isChecked) "completed" else "pending", reminders = reminders, updatedAt = System.currentTimeMillis(), syncState = "dirty", deleted = false)
                dialog.dismiss(); CalendarEngine.executor.execute {
                    try {
                        // create returns the new row id, which is copied into saved so reminders
                        // are scheduled for the stored row.
                        val dao = EventDatabase.get(applicationContext).events(); val saved = if (creating) result.copy(id = dao.create(result)) else { dao.update(result); result }
                        // The old version's reminders are cancelled before those of saved are
                        // scheduled, so changed times or offsets replace the previous ones.
                        ReminderScheduler.cancel(applicationContext, source); ReminderScheduler.schedule(applicationContext, saved)
                        MonthWidget.refresh(applicationContext)
                        // Back on the UI thread, the calendar moves to the saved date, clears the
                        // quick field, reloads, and syncs when a session exists.
                        runOnUiThread { selected = date; month = YearMonth.from(date); quick.text.clear(); load(); if (SyncClient.hasSession(applicationContext)) startSync(); Toast.makeText(this, "日程已保存在本机", Toast.LENGTH_SHORT).show() }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_LONG).show() }
                    }
                }
            }
            // After a second confirmation, the event's reminders are cancelled. An event with a
            // remoteId is kept as a tombstone, with deleted set, syncState deleted and a new
            // updatedAt; a local-only event is removed outright. The widget is refreshed, and a
            // failure shows a toast.
            if (!creating) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { AlertDialog.Builder(this).setTitle("确定删除日程？").setMessage("删除后本地日程及尚未触发的提醒一并移除。").setNegativeButton("取消", null).setPositiveButton("删除") { _, _ -> dialog.dismiss(); CalendarEngine.executor.execute { try { ReminderScheduler.cancel(applicationContext, source); if (source.remoteId != null) EventDatabase.get(applicationContext).events().update(source.copy(updatedAt = System.currentTimeMillis(), syncState = "deleted", deleted = true)) else EventDatabase.get(applicationContext).events().delete(source); MonthWidget.refresh(applicationContext); runOnUiThread { load(); if (SyncClient.hasSession(applicationContext)) startSync() } } catch (e: Exception) { runOnUiThread { Toast.makeText(this, "删除失败", Toast.LENGTH_LONG).show() } } } }.show() }
        }
        dialog.show()
    }

    private fun reminderSettings() {
        // Below API 33 (TIRAMISU), notifications need no runtime grant, so they count as granted.
        val notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val exactGranted = ReminderScheduler.exactAllowed(this)
        val message = "通知：${if (notificationGranted) "已授权" else "未授权"}\n精确提醒：${if (exactGranted) "已允许" else "尚未允许（时间可能延迟）"}\n\n系统可能限制后台提醒，重要开庭及法定期限仍应人工核对。"
        AlertDialog.Builder(this).setTitle("提醒权限检查").setMessage(message).setNegativeButton("关闭", null).apply {
            // The positive button offers the first missing step: notification permission, then the
            // exact-alarm setting on API 31 (S) and newer, otherwise rescheduling. Below S, a
            // missing exact-alarm grant falls through to rescheduling.
            setPositiveButton(if (!notificationGranted) "授权通知" else if (!exactGranted) "设置精确提醒" else "重新安排提醒") { _, _ ->
                if (!notificationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 110)
                else if (!exactGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { try { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) } catch (e: Exception) { Toast.makeText(this@CalendarActivity, "请在系统设置中允许“闹钟与提醒”", Toast.LENGTH_LONG).show() } }
                else { ReminderScheduler.rescheduleUpcoming(applicationContext); Toast.makeText(this@CalendarActivity, "已重新安排现有提醒", Toast.LENGTH_SHORT).show() }
            }
        }.show()
    }

    private fun startSync() {
        // Without a session this opens the login dialog instead; a successful login from that
        // dialog calls back here.
        if (!SyncClient.hasSession(applicationContext)) { openSyncDialog(); return }
        message.text = "正在通过加密连接同步日程…"
        // The callback's info text replaces the status line, and only a successful sync reloads
        // the month.
        SyncClient.sync(applicationContext) { ok, info -> runOnUiThread { if (!isFinishing && !isDestroyed) { message.text = info; if (ok) load() } } }
    }

    private fun resolveConflicts() {
        CalendarEngine.executor.execute {
            // Reads the conflicting rows on the executor; the picker list is shown only while the
            // activity is alive and only if there are rows.
            val rows = EventDatabase.get(applicationContext).events().conflicts()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (rows.isEmpty()) { Toast.makeText(this, "当前没有待处理的日程冲突", Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                AlertDialog.Builder(this).setTitle("选择需要核对的冲突日程").setItems(rows.map { "${it.dayKey} ${CalendarEngine.shortTime(it)} ${it.title}" }.toTypedArray()) { _, index ->
                    val local = rows[index]
                    AlertDialog.Builder(this).setTitle("日程版本冲突").setMessage("事项：${local.title}\n本机修改与服务器版本冲突。保留本机记录，或明确放弃本机改动并重新下载服务器日程。\n涉及开庭及法律期限时请先核对原始文书。")
                        .setNegativeButton("保留本机，不处理", null)
                        .setPositiveButton("放弃本机修改，以服务器为准") { _, _ ->
                            CalendarEngine.executor.execute {
                                // The row is re-read by id and changed only if it is still in
                                // conflict, so a row whose state changed in the meantime is left
                                // alone.
                                val dao = EventDatabase.get(applicationContext).events(); val current = dao.byId(local.id)
                                if (current?.syncState == "conflict") {
                                    // A row with no remoteId is deleted; otherwise it is marked
                                    // clean and not deleted. Then a sync runs, or only a reload
                                    // without a session.
                                    if (current.remoteId == null) dao.delete(current) else dao.update(current.copy(syncState = "clean", deleted = false))
                                    runOnUiThread { if (SyncClient.hasSession(applicationContext)) startSync() else load() }
                                }
                            }
                        }.show()
                }.setNegativeButton("取消", null).show()
            }
        }
    }

    private fun openSyncDialog() {
        val current = SecureSession.owner(applicationContext)
        // With a session, only an account sheet appears, offering sync or logout. The logout
        // callback's text goes to the status line.
        if (SyncClient.hasSession(applicationContext)) {
            AlertDialog.Builder(this).setTitle("当前同步账户").setMessage("已登录：${current ?: "当前账户"}\n只上传日程，不上传法院短信。\n服务：calendar.example HTTPS (443)")
                .setPositiveButton("立即同步") { _, _ -> startSync() }
                .setNeutralButton("退出同步账户") { _, _ -> SyncClient.logout(applicationContext) { runOnUiThread { message.text = it } } }
                .setNegativeButton("关闭", null).show()
            return
        }
        val box = vertical().apply { setPadding(dp(22), dp(10), dp(22), dp(6)) }
        val username = EditText(this).apply { isSingleLine = true; hint = "律通宝账户"; setText(current ?: "admin") }
        // The password variation masks the typed characters.
        val password = EditText(this).apply { isSingleLine = true; hint = "登录密码"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        add(box, tv("服务器账户", 12f, gray, true), 5); add(box, username); add(box, tv("密码（不会存储）", 12f, gray, true), 10); add(box, password)
        val dialog = AlertDialog.Builder(this).setTitle("安全同步日程").setMessage("仅同步日历事项。HTTPS 使用系统可信证书，请确认 calendar.example 是你的合法服务域名。").setView(box)
            .setNegativeButton("取消", null).setPositiveButton("登录", null).create()
        dialog.setOnShowListener {
            // A blank user or password keeps the dialog open with a toast. Otherwise the dialog
            // closes and login runs, and a successful login leads straight into startSync.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val user = username.text.toString().trim(); val pass = password.text.toString(); if (user.isBlank() || pass.isBlank()) { Toast.makeText(this, "请输入账号与密码", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                dialog.dismiss(); message.text = "正在建立 TLS 加密会话…"
                SyncClient.login(applicationContext, user, pass) { ok, info -> runOnUiThread { if (!isFinishing && !isDestroyed) { message.text = info; if (ok) startSync() } } }
            }
        }
        dialog.show()
    }

    private fun openWeb() {
        // Opens the web version, after the user confirms, in whichever app handles a VIEW intent
        // for that URI.
        AlertDialog.Builder(this).setTitle("打开服务器网页").setMessage("网页版使用 MySQL 云端日历。请在安卓上登录同步账户以共享同一份日程。\n通过 https://calendar.example 访问；域名和证书生效后才可使用。")
            .setNegativeButton("取消", null).setPositiveButton("打开") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/"))) }.show()
    }
}
