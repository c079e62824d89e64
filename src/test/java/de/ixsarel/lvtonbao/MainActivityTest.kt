/*
 * Robolectric tests of MainActivity, the court SMS screen. They cover inbox scanning, search and
 * filters, handling messages in the detail dialog, the 80-card limit with its 12-second reload,
 * custom keywords, clearing, the SMS permission flow, and live SMS arriving through SmsReceiver.
 * Before each test the databases are reset and Inbox is registered under the sms authority, so
 * Telephony.Sms.Inbox.CONTENT_URI resolves to it. The built-in rules match two of its five rows; a
 * third matches once the arbitration keyword is added.
 */
package de.ixsarel.lvtonbao

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The host's SMS inbox, content://sms/inbox, holding the messages a test made. */
class Inbox : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns all rows whatever the uri, selection or order, in the three columns that
     * SmsStore.scanInbox reads by position: sender, body, date.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf("address", "body", "date")).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    /**
     * The inbox is read-only here: inserts return no uri, and deletes and updates report zero
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Two rows are court messages, one of them with a delivery link; one is an arbitration
         * notice; two are unrelated.
         */
        val rows = listOf(
            arrayOf<Any>("12368", "【某市人民法院】您有一份传票待签收，请访问 https://sfpt.court.example/s/8f2 查看", 1_780_000_000_000L),
            arrayOf<Any>("10690001", "张律师，(2026)京0105民初123号案件定于下周三开庭", 1_780_000_100_000L),
            arrayOf<Any>("95588", "您的仲裁申请受理通知已发出", 1_780_000_200_000L),
            arrayOf<Any>("10086", "您本月话费余额为10元", 1_780_000_300_000L),
            arrayOf<Any>("13800000000", "周末一起吃饭吗", 1_780_000_400_000L),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetDatabases()
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
    }

    private fun open(granted: Boolean = true): MainActivity {
        // Both SMS permissions are granted before the activity is built, so its first screen
        // already sees them.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /**
     * Each card has one line starting with the matched-keywords label, so counting those lines
     * counts cards.
     */
    private fun cards(activity: MainActivity) = activity.window.decorView.texts().count { it.startsWith("匹配：") }

    @Test fun scanStoresOnlyCourtMessagesOnce() {
        val root = open().window.decorView
        root.click("扫描历史短信")
        assertEquals("扫描 5 条，新增 2 条法院相关短信", ShadowToast.getTextOfLatestToast())
        // The card header shows the sender and a link marker; the match line lists the keywords
        // found, including the sender number 12368.
        assertTrue(root.texts().containsAll(listOf("已发现 2 条相关短信", "12368    🔗 有送达链接", "匹配：法院、人民法院、12368、传票")))
        root.click("扫描历史短信")
        // The second scan reads the same 5 rows, but insert ignores both stored fingerprints and
        // returns -1, so nothing is added and the table keeps 2 rows.
        assertEquals("扫描 5 条，新增 0 条法院相关短信", ShadowToast.getTextOfLatestToast())
        assertEquals(2, messages { it.count() })
    }

    @Test fun searchAndFiltersNarrowTheListAndDetailChangesState() {
        val activity = open(); val root = activity.window.decorView
        root.click("扫描历史短信")
        val search = root.all().filterIsInstance<EditText>().single()
        // Search matches both the body, here a case number, and the sender; an empty query shows
        // both cards again.
        search.setText("京0105"); assertEquals(1, cards(activity))
        search.setText("10690001"); assertEquals(1, cards(activity))
        search.setText(""); assertEquals(2, cards(activity))
        // Only the 12368 message has a link.
        root.click("含链接"); assertEquals(1, cards(activity))
        root.click("全部"); root.click("12368    🔗 有送达链接")
        val detail = dialog()
        // Tapping the link opens a confirm dialog that repeats the address; only its positive
        // button starts the VIEW intent.
        detail.content().click("打开：https://sfpt.court.example/s/8f2")
        assertTrue(dialog().message().contains("https://sfpt.court.example/s/8f2"))
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://sfpt.court.example/s/8f2"), shadowOf(activity).nextStartedActivity.data)
        // The detail's neutral button sets the 12368 message to done, as the final map shows.
        detail.press(AlertDialog.BUTTON_NEUTRAL)
        root.click("待处理"); assertEquals(1, cards(activity))
        // The positive button in the other message's detail sets it to ignored, which leaves no
        // pending message.
        root.click("10690001"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(mapOf("12368" to "done", "10690001" to "ignored"), messages { it.latest() }.associate { it.sender to it.state })
        root.click("待处理"); assertTrue(root.texts().contains("暂无匹配内容\n\n可以先授权并扫描历史短信。"))
    }

    @Test fun listShowsAtMostEightyCardsAndReloadsEveryTwelveSeconds() {
        val activity = open()
        // These rows go straight into the DAO, bypassing the screen, so nothing shows until the
        // next reload. Each body has its own number and each time is a minute later, so all 85
        // rows insert.
        messages { dao -> (1..85).forEach { dao.insert(CourtClassifier.classify(app, "12368", "法院通知第${it}号", it * 60_000L)!!) } }
        assertEquals(0, cards(activity))
        // Twelve seconds of main-looper time trigger the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); settle()
        assertEquals(80, cards(activity))
        // The header counts all 85 stored rows, while the list stops at 80 and shows a hint to
        // search.
        assertTrue(activity.window.decorView.texts().containsAll(listOf("已发现 85 条相关短信", "仅展示前80条，可通过搜索查找其他记录。")))
    }

    @Test fun extraKeywordMatchesAtTheNextScanAndClearDeletesEverything() {
        val root = open().window.decorView
        root.click("＋ 自定义关键词")
        // The later count of 3 shows that the full-width comma separates the keywords, since the
        // whole input taken as one word appears in no row.
        dialog().fields().single().setText("仲裁，x")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        root.click("扫描历史短信")
        assertEquals("扫描 5 条，新增 3 条法院相关短信", ShadowToast.getTextOfLatestToast())
        // After the confirm dialog every stored row is deleted, and the header shows zero.
        root.click("清除本地识别记录"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, messages { it.count() })
        assertTrue(root.texts().contains("已发现 0 条相关短信"))
    }

    @Test fun permissionRequestScansOnGrantAndOffersSettingsOnRefusal() {
        val activity = open(granted = false); val root = activity.window.decorView
        assertTrue(root.texts().contains("● 尚未完全授权：历史读取=未允许 / 新短信监听=未允许"))
        // The request comes only after the explanation dialog is confirmed, and it names READ_SMS
        // then RECEIVE_SMS.
        root.click("授权短信权限"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), asked.requestedPermissions.toList())
        // A denied result, replayed with request code 100, brings up a dialog whose positive
        // button opens this app's details in system settings.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED }); settle()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:de.ixsarel.lvtonbao", settings.action to settings.dataString)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Once permission is granted, the result handler scans at once, as the scan toast shows.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED }); settle()
        assertEquals("扫描 5 条，新增 2 条法院相关短信", ShadowToast.getTextOfLatestToast())
        assertTrue(root.texts().contains("● 已授权：历史扫描和新短信监听"))
    }

    @Test fun calendarButtonOpensCalendarActivity() {
        val activity = open()
        activity.window.decorView.click("原生月历与提醒")
        assertEquals(CalendarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body, as the radio hands it on. */
    private fun pdu(sender: String, body: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x00, 0x04, sender.length.toByte(), 0x81.toByte()))
        (sender + "F".repeat(sender.length % 2)).chunked(2).forEach { write(it.reversed().toInt(16)) }
        write(byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x23))
        // The body is UTF-16BE, with its byte count written before it as one byte; the
        // ten-character first part gives 20.
        body.toByteArray(Charsets.UTF_16BE).let { write(it.size); write(it) }
    }.toByteArray()

    private fun receive(sender: String, vararg parts: String) {
        // Each part becomes its own PDU in the pdus extra, with format 3gpp, as
        // getMessagesFromIntent reads them; SmsReceiver then joins the parts by sender.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", parts.map { pdu(sender, it) }.toTypedArray<Any>()).putExtra("format", "3gpp"))
        settle()
    }

    @Test fun incomingCourtSmsIsStoredOnceAndShowsAfterReload() {
        val activity = open()
        receive("12368", "【人民法院】您的案件", "定于明日上午九时开庭")
        // The second identical delivery adds no row; the expected list holds a single joined body.
        receive("12368", "【人民法院】您的案件", "定于明日上午九时开庭")
        receive("10086", "您本月话费余额为10元")
        assertEquals(listOf("【人民法院】您的案件定于明日上午九时开庭"), messages { it.latest() }.map { it.body })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); settle()
        // The stored message appears only after the 12-second reload.
        assertTrue(activity.window.decorView.texts().containsAll(listOf("已发现 1 条相关短信", "【人民法院】您的案件定于明日上午九时开庭")))
    }
}
