/*
 * End-to-end sync tests through CalendarActivity against a stub server process. The process is
 * started once for the class from stubs/SyncServer.java on port 443, with five accounts. web()
 * acts as another client talking straight to the same server, so tests can create, change and
 * delete server events between device syncs. Each test logs in through the account dialog and then
 * waits for the status line to reach an expected text.
 */
package de.ixsarel.lvtonbao

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Login, sync, logout and conflicts, through CalendarActivity, against stubs/SyncServer.java on port 443. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        private var server: Process? = null

        @BeforeClass @JvmStatic fun startServer() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the stub as a single-file Java program on the JVM running the tests, passing
            // the port and user:password pairs; its output is discarded.
            server = ProcessBuilder(java, "stubs/SyncServer.java", "443", "zhang:pw-zhang", "li:pw-li", "wang:pw-wang", "chen:pw-chen", "zhao:pw-zhao")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
            val deadline = System.currentTimeMillis() + 60_000
            // Polls the port every 200 ms, and fails after 60 seconds or as soon as the process
            // has exited.
            while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
                check(server!!.isAlive && System.currentTimeMillis() < deadline) { "sync server did not start" }
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic fun stopServer() { server?.destroy() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The status line, found in open() by its offline text; each wait reads its later text.
     */
    private lateinit var message: TextView

    @Before fun clean() = resetDatabases()

    /** What another client, such as the web calendar, does on the server: answers the status and the body. */
    private fun web(path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val connection = URL("https://api.calendar-sync.example/api/mobile/v1$path").openConnection() as HttpsURLConnection
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        // A body makes the request a POST; without one it stays a GET.
        if (body != null) { connection.requestMethod = "POST"; connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        val status = connection.responseCode
        // Replies outside 2xx come through errorStream, so both branches parse a JSON body.
        val text = (if (status < 300) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return status to JSONObject(text)
    }

    private fun webLogin(user: String, password: String) =
        web("/login", JSONObject().put("username", user).put("password", password)).second.getString("access_token")

    /**
     * A null remote_id and version create an event on the server; passing both edits that event at
     * that version. The reply carries the remote_id that deletes use.
     */
    private fun webEvent(token: String, title: String, startsAt: String, remoteId: Long? = null, version: Int? = null) =
        web("/events/upsert", JSONObject().put("client_uuid", JSONObject.NULL).put("remote_id", remoteId ?: JSONObject.NULL).put("version", version ?: JSONObject.NULL)
            .put("title", title).put("starts_at", startsAt).put("category", "hearing").put("location", "").put("notes", "").put("all_day", false).put("status", "pending"), token).second

    private fun open(): CalendarActivity {
        val activity = Robolectric.buildActivity(CalendarActivity::class.java, Intent(app, CalendarActivity::class.java).putExtra("selected_day", "2027-03-10")).setup().get()
        message = activity.window.decorView.view("本机离线日程 · 需要登录才能安全同步 MySQL").also { settle() }
        return activity
    }

    private fun login(activity: CalendarActivity, user: String, password: String) {
        activity.window.decorView.click("登录 / 账户")
        val fields = dialog().fields()
        fields[0].setText(user); fields[1].setText(password)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Passes once the status starts with prefix, so a shorter expected text also accepts longer
     * ones.
     */
    private fun waitForMessage(prefix: String) = settle { message.text.startsWith(prefix) }

    /**
     * Stores an unsynced event directly at 10:00 (600 minutes) and returns its id.
     */
    private fun local(title: String, day: String = "2027-03-12") = events { it.create(LocalEvent(title = title, dayKey = day, timeMinutes = 600)) }

    /** Edits the synced event "本机版本" on the device, which the next sync finds in conflict. */
    private fun editLocally(root: View) {
        root.click("本机版本")
        dialog().fields()[0].setText("本机改动")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Saving the edit starts a sync on its own; the server copy has changed, so the sync ends
        // with one conflict and keeps the local edit.
        waitForMessage("同步完成：上传0，更新0，冲突1（本机修改已保留）")
    }

    private fun giveUpLocalEdit(root: View) {
        root.click("同步冲突处理（有冲突提示时使用）")
        // Picks the first choice in the conflict list, then confirms.
        shadowOf(dialog()).clickOnItem(0); settle()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test fun loginRefusesWrongPasswordThenLogsInAndSyncs() {
        val activity = open()
        login(activity, "zhang", "wrong")
        waitForMessage("登录失败（401）：账号或密码错误")
        login(activity, "zhang", "pw-zhang")
        waitForMessage("同步完成：上传0，更新0")
        // The logged-in user is recorded as owner.
        assertEquals("zhang", SecureSession.owner(app))
    }

    @Test fun syncPushesLocalEventsPullsServerEventsAndAppliesServerDeletions() {
        val token = webLogin("li", "pw-li")
        webEvent(token, "网页开庭", "2027-03-10T14:00")
        val doomed = webEvent(token, "网页会议", "2027-03-11T09:30")
        local("本机一"); local("本机二")
        val activity = open(); val root = activity.window.decorView
        login(activity, "li", "pw-li")
        waitForMessage("同步完成：上传2，更新4")
        // Server events at 14:00 and 09:30 appear in the grid with the hour prefixes 14 and 09.
        assertTrue(root.texts().containsAll(listOf("14网页开庭", "09网页会议", "网页开庭")))
        val titles = web("/snapshot", token = token).second.getJSONArray("events").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("title") } }
        assertTrue(titles.containsAll(listOf("本机一", "本机二")))
        // Deletes the second web event on the server at its first version, without the device
        // taking part.
        web("/events/delete", JSONObject().put("remote_id", doomed.getLong("remote_id")).put("version", 1), token)
        root.click("立即同步")
        waitForMessage("同步完成：上传0，更新3")
        // The next sync removes the local copy of the deleted event.
        assertNull(events { it.byRemoteId(doomed.getLong("remote_id")) })
        assertTrue(root.texts().contains("09网页会议").not())
    }

    @Test fun logoutKeepsLocalEventsEndsTheTokenAndTheDeviceRefusesAnotherUser() {
        local("本机一")
        val activity = open(); val root = activity.window.decorView
        login(activity, "wang", "pw-wang")
        waitForMessage("同步完成：上传1")
        val token = SecureSession.read(app)!!
        // The account dialog's neutral button logs out.
        root.click("登录 / 账户"); dialog().press(AlertDialog.BUTTON_NEUTRAL)
        waitForMessage("已退出当前同步账户；本机日程仍保留")
        assertNull(SecureSession.read(app))
        // The old token now gets 401 from the server, so logout reached the server as well as
        // clearing the local token.
        assertEquals(401, web("/snapshot", token = token).first)
        assertEquals(listOf("本机一"), events { it.range("2027-03-01", "2027-04-01") }.map { it.title })
        login(activity, "zhang", "pw-zhang")
        // The owner is kept after logout, so a different user is refused.
        waitForMessage("本机日程已绑定其他账户")
        root.click("登录 / 账户")
        // The account dialog is prefilled with the owner's name.
        assertEquals("wang", dialog().fields()[0].text.toString())
    }

    @Test fun serverChangeAndLocalEditConflictAndGivingUpTheLocalEditTakesTheServerCopy() {
        val id = local("本机版本", "2027-03-10")
        val activity = open(); val root = activity.window.decorView
        login(activity, "chen", "pw-chen")
        waitForMessage("同步完成：上传1")
        val remoteId = events { it.byId(id) }!!.remoteId!!
        // Edits the server copy at version 1, which makes the server version 2.
        webEvent(webLogin("chen", "pw-chen"), "服务器版本", "2027-03-10T10:00", remoteId, 1)
        editLocally(root)
        assertEquals("conflict", events { it.byId(id) }!!.syncState)
        giveUpLocalEdit(root)
        waitForMessage("同步完成：上传0，更新1")
        val event = events { it.byId(id) }!!
        // Giving up the local edit takes the server's title and version and leaves the row clean.
        assertEquals(Triple("服务器版本", "clean", 2), Triple(event.title, event.syncState, event.remoteVersion))
    }

    @Test fun eventDeletedOnTheServerBecomesAConflictAndAnEndedSessionIsDropped() {
        val id = local("本机版本", "2027-03-10")
        val activity = open(); val root = activity.window.decorView
        login(activity, "zhao", "pw-zhao")
        waitForMessage("同步完成：上传1")
        // Deletes the synced event on the server, so the local edit that follows conflicts with a
        // deletion.
        web("/events/delete", JSONObject().put("remote_id", events { it.byId(id) }!!.remoteId).put("version", 1), webLogin("zhao", "pw-zhao"))
        editLocally(root)
        giveUpLocalEdit(root)
        // This wait needs an exact match, because the earlier conflict message starts with the
        // same words and would satisfy a prefix wait.
        settle { message.text.toString() == "同步完成：上传0，更新0" }
        // Giving up the local edit of an event deleted on the server removes the local row.
        assertNull(events { it.byId(id) })
        // Ends the session on the server with the device's own token.
        web("/logout", JSONObject(), SecureSession.read(app))
        root.click("立即同步")
        waitForMessage("同步失败（401）：未登录或会话已失效")
        // A 401 during sync also drops the local token.
        assertNull(SecureSession.read(app))
    }
}
