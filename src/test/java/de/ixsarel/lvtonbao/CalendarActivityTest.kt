/*
 * Robolectric tests that drive CalendarActivity through its visible texts, dialog buttons and
 * toasts. They cover the month grid and its navigation, smart add from free text, the event
 * editor, deletion, reminder permissions and alarms, the web and court SMS buttons, and the month
 * widget. Every test starts with resetDatabases, stores LocalEvents straight through the DAO with
 * store, then opens the activity on a day passed as the selected_day extra. Results are read from
 * the view tree, the shadow AlarmManager and NotificationManager, and the intents that the
 * activity or widget started.
 */
package de.ixsarel.lvtonbao

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalendarActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun clean() = resetDatabases()

    /**
     * setup() takes the activity through create, start and resume; settle() runs before the
     * controller is returned, so callers read views only after it.
     */
    private fun open(day: String? = "2027-03-10"): ActivityController<CalendarActivity> =
        Robolectric.buildActivity(CalendarActivity::class.java, Intent(app, CalendarActivity::class.java).putExtra("selected_day", day)).setup().also { settle() }

    /**
     * Creates the events in argument order and returns their ids in the same order, so store(a,
     * b)[1] is b's id.
     */
    private fun store(vararg event: LocalEvent): List<Long> = events { dao -> event.map { dao.create(it) } }

    @Test fun monthGridShowsEventsMondayFirstAndFollowsArrowsAndSelectedDay() {
        // Three events share 10 March, so its cell holds more than it can show; the February and
        // 29 March events test which days each month's grid covers.
        store(LocalEvent(title = "开庭准备材料", dayKey = "2027-03-10", timeMinutes = 570, category = "hearing"),
            LocalEvent(title = "提交证据", dayKey = "2027-03-10", timeMinutes = 600), LocalEvent(title = "会见", dayKey = "2027-03-10", timeMinutes = 900),
            LocalEvent(title = "二月事项", dayKey = "2027-02-26", timeMinutes = 600), LocalEvent(title = "月末事项", dayKey = "2027-03-29", timeMinutes = 600))
        val controller = open(); val root = controller.get().window.decorView
        val texts = root.texts()
        // A cell line is the two-digit hour followed by a shortened title: 570 minutes is 09:30,
        // giving the 09 prefix, and 600 gives 10. The third event on that day appears only as +1,
        // while the day list below shows full titles.
        assertTrue(texts.containsAll(listOf("2027年 3月", "2027年3月10日", "09开庭准备", "10提交证据", "+1项", "开庭准备材料", "会见")))
        // The 1 March 2027 is a Monday, so the grid starts on it; February's event is not drawn.
        assertEquals("1", texts[texts.indexOf("日") + 1])
        // 26 February falls before Monday 1 March, so March's grid has no row for it.
        assertFalse(texts.contains("10二月事项"))
        root.click("‹")
        // 1 February 2027 is also a Monday and February has 28 days, so its grid covers 26
        // February.
        assertTrue(root.texts().containsAll(listOf("2027年 2月", "10二月事项")))
        root.click("›"); root.click("›")
        // April 2027 starts on a Thursday: the grid opens on Monday 29 March.
        root.texts().let { assertTrue(it.contains("2027年 4月")); assertEquals("29", it[it.indexOf("日") + 1]) }
        // A tap on March's 29th in April's grid moves to March and lists that day's event.
        root.click("29")
        assertTrue(root.texts().containsAll(listOf("2027年 3月", "2027年3月29日", "月末事项")))
        // The today button follows CalendarEngine.today(), so the expected header is built from it
        // rather than from a fixed date.
        root.click("今天")
        val today = CalendarEngine.today()
        assertTrue(root.texts().contains("${today.year}年 ${today.monthValue}月"))
        // A new intent to the running activity moves it to the new day; the same decor view is
        // read again afterwards.
        controller.newIntent(Intent(app, CalendarActivity::class.java).putExtra("selected_day", "2027-05-20")); settle()
        assertTrue(root.texts().containsAll(listOf("2027年 5月", "2027年5月20日")))
    }

    @Test fun smartAddPrefillsTheEditorAndRefusesTextWithoutDate() {
        val root = open().get().window.decorView
        // The first EditText is the quick-entry field; the editor dialog's fields are read through
        // dialog() afterwards.
        val quick = root.all().filterIsInstance<EditText>().first()
        // The text says tomorrow, half past three in the afternoon, in the third trial court: 3 pm
        // plus the half hour gives 15:30.
        quick.setText("明天下午3点半在第三审判庭开庭"); root.click("智能新增")
        val fields = dialog().fields()
        // The parsed title goes into the first editor field and the room into the second.
        assertEquals("开庭", fields[0].text.toString()); assertEquals("第三审判庭", fields[1].text.toString())
        // The date counts from CalendarEngine.today(), not from the opened day, 10 March.
        assertTrue(dialog().content().texts().containsAll(listOf("日期：${CalendarEngine.today().plusDays(1)}", "时间：15:30")))
        dialog().dismiss()
        quick.setText("下午开会"); root.click("智能新增")
        // Text without a date is refused with a toast that gives an example input.
        assertEquals("无法识别日期，请输入如：2027年8月8日上午9点开庭", ShadowToast.getTextOfLatestToast())
    }

    @Test fun editorSavesNewAndEditedEventsSchedulesRemindersAndRefusesEmptyTitle() {
        val root = open().get().window.decorView
        root.click("＋ 添加")
        val editor = dialog(); val title = editor.fields().first()
        // Saving with an empty title leaves the dialog open and puts the error on the title field.
        editor.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(editor.isShowing); assertEquals("请填写事项名称", title.error.toString())
        title.setText("立案材料"); editor.press(AlertDialog.BUTTON_POSITIVE)
        val saved = events { it.range("2027-03-01", "2027-04-01") }.single()
        // With no time entered, a new event gets 540 minutes, which is 09:00.
        assertEquals("立案材料" to 540, saved.title to saved.timeMinutes)
        assertEquals("日程已保存在本机", ShadowToast.getTextOfLatestToast())
        // The default reminders: 7 days, 3 days, 1 day and 2 hours before.
        assertEquals(4, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // Tapping the title in the day list reopens the editor for that event; the second save
        // keeps its id, so the list below holds one pair rather than two rows.
        root.click("立案材料")
        dialog().fields().first().setText("立案材料（改）")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(saved.id to "立案材料（改）"), events { it.range("2027-03-01", "2027-04-01") }.map { it.id to it.title })
    }

    @Test fun deleteRemovesLocalEventsAndKeepsSyncedOnesAsTombstones() {
        // The second event carries a remote id, a version and the clean state, so it counts as
        // already synced; [1] picks its id.
        val synced = store(LocalEvent(title = "本机事项", dayKey = "2027-03-10", timeMinutes = 540),
            LocalEvent(title = "已同步事项", dayKey = "2027-03-10", timeMinutes = 600, remoteId = 7, remoteVersion = 2, syncState = "clean"))[1]
        val root = open().get().window.decorView
        for (title in listOf("本机事项", "已同步事项")) {
            // The editor's neutral button deletes, and the positive button of the dialog that
            // follows confirms.
            root.click(title); dialog().press(AlertDialog.BUTTON_NEUTRAL); dialog().press(AlertDialog.BUTTON_POSITIVE)
        }
        // range lists neither event afterwards, even though the synced one still exists as a row.
        assertTrue(events { it.range("2027-03-01", "2027-04-01") }.isEmpty())
        // The local event is gone; the synced one waits as a tombstone for the next sync.
        val pending = events { it.pendingSync() }.single()
        assertEquals(Triple(synced, "deleted", true), Triple(pending.id, pending.syncState, pending.deleted))
    }

    @Test fun reminderSettingsAskForNotificationsThenExactAlarmsThenReschedule() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        store(LocalEvent(title = "开庭", dayKey = "2027-03-10", timeMinutes = 540))
        val activity = open().get(); val root = activity.window.decorView
        root.click("提醒权限")
        assertTrue(dialog().message().startsWith("通知：未授权\n精确提醒：尚未允许"))
        // First press: notifications are missing, so the activity asks for POST_NOTIFICATIONS.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        root.click("提醒权限"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Second press: notifications are granted but exact alarms are not, so the system screen
        // for exact alarms is started.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        root.click("提醒权限"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("已重新安排现有提醒", ShadowToast.getTextOfLatestToast())
        // Third press: both are allowed, so reminders are scheduled again, giving four for the one
        // stored event with the default offsets.
        assertEquals(4, alarms.scheduledAlarms.size)
    }

    @Test fun reminderAlarmPostsNotificationThatOpensTheEventDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The event starts 61 minutes from now, so its start still lies ahead when the broadcast
        // arrives.
        val start = LocalDateTime.now(CalendarEngine.zone).plusMinutes(61)
        // timeMinutes counts minutes after midnight: a start at 14:05 gives 14 * 60 + 5 = 845.
        val id = store(LocalEvent(title = "开庭", dayKey = start.toLocalDate().toString(), timeMinutes = start.hour * 60 + start.minute, location = "第三审判庭"))[0]
        // The broadcast carries the event id and an offset of 120 minutes, which is one of the
        // default offsets.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction("de.ixsarel.lvtonbao.EVENT_REMINDER").putExtra("event_id", id).putExtra("remind_before", 120))
        settle { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // An offset of 120 minutes appears in the title as two hours.
        assertEquals("律通宝 · 提前2小时", shadowOf(notification).contentTitle)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CalendarActivity::class.java.name to start.toLocalDate().toString(), opens.component!!.className to opens.getStringExtra("selected_day"))
        // A reminder offset that the event does not list posts nothing.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction("de.ixsarel.lvtonbao.EVENT_REMINDER").putExtra("event_id", id).putExtra("remind_before", 0))
        settle(); assertEquals(1, notifications.allNotifications.size)
    }

    @Test fun webCalendarOpensAfterConfirmAndCourtSmsReturns() {
        val activity = open().get(); val root = activity.window.decorView
        // The web calendar opens only after the confirm dialog's positive button, as a VIEW intent
        // for its web address.
        root.click("网页版日程"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://calendar.example/", web.action to web.dataString)
        root.click("法院短信")
        // The court SMS button finishes this activity.
        assertTrue(activity.isFinishing)
    }

    @Test fun widgetShowsThisMonthOpensDaysAndRefreshesAfterSave() {
        val today = CalendarEngine.today()
        store(LocalEvent(title = "开庭准备材料", dayKey = today.toString(), timeMinutes = 570))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget binds a MonthWidget instance with the month layout and returns the id that
        // getViewFor needs.
        val id = widgets.createWidget(MonthWidget::class.java, R.layout.widget_month); settle()
        val view = widgets.getViewFor(id)
        assertTrue(view.texts().contains("律通宝  ·  ${today.year}年${today.monthValue}月"))
        // Each day cell's text is the day number, a line break, then one line per event, so
        // today's cell is found by that prefix.
        val cell = view.all().filterIsInstance<android.widget.TextView>().first { it.text.startsWith("${today.dayOfMonth}\n") }
        // In the widget a title is cut to five characters, one more than in the activity's grid.
        assertEquals("${today.dayOfMonth}\n09开庭准备材", cell.text.toString())
        // There are always 42 cells, six weeks of seven days, whatever the month's length.
        assertEquals(42, view.all().count { it.id == R.id.widget_cell_text })
        cell.performClick()
        assertEquals(today.toString(), shadowOf(app).nextStartedActivity.getStringExtra("selected_day"))
        view.view("律通宝  ·  ${today.year}年${today.monthValue}月").performClick()
        assertNull(shadowOf(app).nextStartedActivity.getStringExtra("selected_day"))
        val root = open(today.toString()).get().window.decorView
        root.click("＋ 添加"); dialog().fields().first().setText("新案件")
        dialog().press(AlertDialog.BUTTON_POSITIVE); settle()
        // Saving in the activity updates the widget. The new event at 540 minutes (09:00) is
        // listed above the one at 570 (09:30), and its three-character title is not shortened.
        assertTrue(widgets.getViewFor(id).texts().any { it.startsWith("${today.dayOfMonth}\n09新案件\n09开庭准备材") })
    }
}
