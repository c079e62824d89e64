/*
 * Robolectric tests for the rules beneath the screens: NaturalEventParser against a fixed
 * reference day, CourtClassifier with extra keywords and fingerprints, and ReminderScheduler
 * against the shadow AlarmManager.
 */
package de.ixsarel.lvtonbao

import android.app.AlarmManager
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on: text parsing, SMS classification and reminder scheduling. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The reference day for relative words: today is 10 March 2027, tomorrow is the 11th and the
     * day after is the 12th.
     */
    private val day = LocalDate.of(2027, 3, 10)

    /**
     * Flattens a parse into day, minutes, all-day flag, category and title, or gives null when the
     * parser refuses the text.
     */
    private fun parsed(text: String) = NaturalEventParser.parse(text, day)?.let { listOf(it.dayKey, it.timeMinutes, it.allDay, it.category, it.title) }

    @Test fun parserReadsDatesTimesAndCategoriesAndRefusesImpossibleOnes() {
        // 9 o'clock gives 9 * 60 = 540 minutes.
        assertEquals(listOf("2027-08-08", 540, false, "hearing", "开庭"), parsed("2027年8月8日9点开庭"))
        // An explicit date wins over a relative word; 中午12点 stays noon, 凌晨12点 is midnight.
        assertEquals(listOf("2027-04-01", 720, false, "meeting", "明天会议"), parsed("4月1日中午12点明天会议"))
        assertEquals(listOf("2027-03-12", 0, false, "deadline", "上诉截止"), parsed("后天凌晨12点上诉截止"))
        // A day with no title becomes an all-day task with a default title and 0 minutes.
        assertEquals(listOf("2027-03-11", 0, true, "task", "待办事项"), parsed("明天全天"))
        assertEquals(listOf("2027-03-10", 540, false, "task", "交材料"), parsed("今天交材料"))
        // The place is the room's number and name alone, so a title just before it stays the title.
        assertEquals(listOf("2027-03-11", 540, false, "hearing", "张某案件开庭"), parsed("明天9点张某案件开庭第三审判庭"))
        // Refused: empty text, text without a date, 30 February, an afternoon hour written as 15,
        // and hour 25; each input serves as its own failure message.
        listOf("", "下午开会", "2月30日开庭", "明天下午15点开庭", "明天25点").forEach { assertNull(it, parsed(it)) }
    }

    @Test fun classifierMatchesKeywordsDedupesWithinAMinuteAndTrimsLinks() {
        assertNull(CourtClassifier.classify(app, "10086", "话费余额10元", 0))
        assertNull(CourtClassifier.classify(app, "法院", "   ", 0))
        // Extra keywords are split at commas and newlines, with spaces trimmed; the single x
        // matches nothing below.
        CourtClassifier.setExtraKeywords(app, "仲裁, 律所\n,x")
        val sms = CourtClassifier.classify(app, "95588", "仲裁通知：https://a.example/x。详见 http://b.example/y.", 120_000)!!
        // The keywords field holds only arbitration, and the links lose their trailing full stop
        // and period.
        assertEquals("仲裁" to "https://a.example/x\nhttp://b.example/y", sms.keywords to sms.links)
        assertNull(CourtClassifier.classify(app, "10000", "x", 0))
        assertEquals(sms.fingerprint, CourtClassifier.classify(app, "95588", "仲裁通知：https://a.example/x。详见 http://b.example/y.", 179_999)!!.fingerprint)
        // Fingerprints agree at 120000 and 179999 ms, both in minute 2, and differ at 180000,
        // which is minute 3.
        assertNotEquals(sms.fingerprint, CourtClassifier.classify(app, "95588", "仲裁通知：https://a.example/x。详见 http://b.example/y.", 180_000)!!.fingerprint)
    }

    @Test fun remindersSkipUnsavedCompletedAndPastTriggers() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val soon = LocalDateTime.now(CalendarEngine.zone).plusHours(3)
        val event = LocalEvent(id = 5, title = "开庭", dayKey = soon.toLocalDate().toString(), timeMinutes = soon.hour * 60 + soon.minute)
        // An id of 0 marks an event not yet saved; it gets no alarms, and neither does a completed
        // event.
        ReminderScheduler.schedule(app, event.copy(id = 0))
        ReminderScheduler.schedule(app, event.copy(status = "completed"))
        assertEquals(0, alarms.scheduledAlarms.size)
        // The two-hour and the at-start reminders lie ahead; the day before is past, and 45 is no offset.
        ReminderScheduler.schedule(app, event.copy(reminders = "1440,120,0,45"))
        assertEquals(2, alarms.scheduledAlarms.size)
        ReminderScheduler.cancel(app, event)
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
