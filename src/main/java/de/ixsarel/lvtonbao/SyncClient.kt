/*
 * Talks to a JSON-over-HTTPS sync service for locally stored calendar events: it logs a device in,
 * logs it out, and runs a two-way sync against the local event database. Every public call runs on
 * one shared single-thread executor, so calls run one at a time in submission order, and each
 * callback is invoked on that worker thread. All network traffic goes through one request helper.
 * That helper turns any non-2xx reply into a SyncException carrying the status code. The session
 * token is stored in SecureSession, so login must succeed before sync can do anything.
 */
package de.ixsarel.lvtonbao

import android.content.Context
import android.os.Build
import java.net.URL
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object SyncClient {
    private const val base = "https://api.calendar-sync.example/api/mobile/v1"
    /**
     * A single thread means a sync can never overlap a login or logout, and no two syncs run in
     * parallel on the same tables.
     */
    private val worker = Executors.newSingleThreadExecutor()
    fun hasSession(context: Context) = SecureSession.read(context) != null

    /**
     * Sends an optional JSON body and returns the parsed 2xx body. A 2xx reply whose body is empty
     * or is not a JSON object throws a JSONException, which callers catch as a generic failure.
     */
    private fun request(path: String, method: String = "GET", content: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(base + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (content != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.use { it.write(content.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // An unreadable body is treated as empty
            val text = try {
                // On error statuses HttpsURLConnection serves the body through errorStream, which
                // may be null, hence the null-safe read.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (_: Exception) {
                ""
            }
            if (status !in 200..299) {
                // A JSON error body without a "detail" key yields an empty detail. Only a body
                // that is not JSON gets the fixed fallback text.
                val detail = try {
                    JSONObject(text).optString("detail")
                } catch (_: Exception) {
                    "服务器请求失败"
                }
                // The detail is cut to 150 characters so the callback message stays bounded.
                throw SyncException(status, detail.take(150))
            }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    fun login(context: Context, username: String, password: String, onDone: (Boolean, String) -> Unit) =
        worker.execute {
            try {
                // A device stays bound to its last owner, so a different username is refused
                // before any network call is made.
                val current = SecureSession.owner(context)
                if (current != null && current != username) {
                    onDone(false, "本机日程已绑定其他账户，请先用原账户登录以防混合不同律师资料")
                    return@execute
                }
                val response = request(
                    "/login", "POST",
                    JSONObject().put("username", username).put("password", password).put(
                        "device_name", Build.MANUFACTURER + " " + Build.MODEL
                    )
                )
                // The token is saved only after the server returns access_token. A missing key
                // throws and is reported as a connection failure.
                SecureSession.save(context, response.getString("access_token"), username)
                onDone(true, "账户登录成功，可开始安全同步")
            } catch (error: SyncException) {
                onDone(false, "登录失败（${error.status}）：${error.message}")
            } catch (_: Exception) {
                onDone(false, "连接服务器失败：请确认 api.calendar-sync.example DNS 已生效、网络和可信 HTTPS 证书有效")
            }
        }

    fun logout(context: Context, onDone: (String) -> Unit) = worker.execute {
        // The server logout is best effort and its errors are ignored. The local session is
        // cleared afterwards in every case, while local events are left untouched.
        SecureSession.read(context)?.let {
            try {
                request("/logout", "POST", JSONObject(), it)
            } catch (_: Exception) {
            }
        }
        SecureSession.clear(context)
        onDone("已退出当前同步账户；本机日程仍保留")
    }

    fun sync(context: Context, onDone: (Boolean, String) -> Unit) = worker.execute {
        val token = SecureSession.read(context) ?: return@execute onDone(false, "未登录同步账号")
        val dao = EventDatabase.get(context).events()
        var pushed = 0
        var pulled = 0
        var conflicts = 0
        try {
            // The push phase sends every pending local change first, so the snapshot read
            // afterwards already reflects it.
            for (event in dao.pendingSync()) {
                try {
                    // A blank clientUuid gets a fresh UUID, which is persisted only if the upsert
                    // succeeds.
                    val uuid = event.clientUuid.ifBlank { UUID.randomUUID().toString() }
                    if (event.deleted || event.syncState == "deleted") {
                        // A row that never reached the server is simply removed locally and is not
                        // counted as pushed.
                        if (event.remoteId == null) dao.delete(event) else {
                            request("/events/delete", "POST", JSONObject().put("remote_id", event.remoteId).put("version", event.remoteVersion), token)
                            dao.delete(event); pushed++
                        }
                    } else {
                        // Minutes since midnight become an ISO local time. For example, 570 gives
                        // hour 9, minute 30, so starts_at ends in "T09:30".
                        val start = LocalDate.parse(event.dayKey).atTime(event.timeMinutes / 60, event.timeMinutes % 60).toString().let { value ->
                            if (value.length != 16) "$value:00" else value
                        }
                        val payload = JSONObject().put("client_uuid", uuid).put("remote_id", event.remoteId ?: JSONObject.NULL)
                            .put("version", if (event.remoteId != null) event.remoteVersion else JSONObject.NULL)
                            .put("title", event.title).put("starts_at", start).put("category", event.category)
                            .put("location", event.location).put("notes", event.notes).put("all_day", event.allDay)
                            .put("status", event.status)
                        val response = request("/events/upsert", "POST", payload, token)
                        val latest = dao.byId(event.id)
                        if (latest != null) dao.update(latest.copy(
                            clientUuid = uuid, remoteId = response.getLong("remote_id"), remoteVersion = response.getInt("version"),
                            syncState = if (latest.updatedAt == event.updatedAt && !response.optBoolean("already_exists")) "clean" else "dirty"
                        ))
                        pushed++
                    }
                } catch (error: SyncException) {
                    // Version or missing-row rejections only mark this event as a conflict and the
                    // loop continues. Any other error aborts the whole sync.
                    if (error.status == 409 || error.status == 404) {
                        dao.byId(event.id)?.let { dao.update(it.copy(syncState = "conflict")) }
                        conflicts++
                    } else throw error
                }
            }
            val snapshot = request("/snapshot", token = token)
            val remoteEvents = snapshot.getJSONArray("events")
            for (index in 0 until remoteEvents.length()) {
                val item = remoteEvents.getJSONObject(index)
                val remoteId = item.getLong("id")
                val uuidValue = item.optString("client_uuid", "")
                val clientUuid = if (uuidValue.isBlank() || uuidValue == "null") null else uuidValue
                // Matching is by remote id first, then by client UUID, so an event created here
                // but never confirmed still merges with its server copy.
                val local = dao.byRemoteId(remoteId) ?: clientUuid?.let { dao.byClientUuid(it) }
                // Local edits and conflicts take precedence over the server copy
                if (local?.syncState in setOf("dirty", "deleted", "conflict")) continue
                val start = item.getString("starts_at")
                val day = start.substring(0, 10)
                val time = start.substring(11, 16)
                // Assumes starts_at is "yyyy-MM-ddTHH:mm…". For example, "…T09:30" gives 9*60+30 =
                // 570.
                val minutes = time.substring(0, 2).toInt() * 60 + time.substring(3, 5).toInt()
                // The merged row keeps the local id and reminders when a local row exists. A new
                // row gets id 0 and the default reminders value.
                val merged = LocalEvent(
                    id = local?.id ?: 0, title = item.getString("title"), dayKey = day, timeMinutes = minutes,
                    allDay = item.optBoolean("all_day"), category = item.getString("category"), location = item.optString("location"),
                    notes = item.optString("notes"), status = item.getString("status"), reminders = local?.reminders ?: "10080,4320,1440,120",
                    clientUuid = local?.clientUuid?.takeIf { it.isNotBlank() } ?: clientUuid ?: UUID.randomUUID().toString(),
                    remoteId = remoteId, remoteVersion = item.getInt("version"), syncState = "clean", deleted = false
                )
                if (local == null) dao.create(merged) else dao.update(merged)
                (if (local == null) dao.byRemoteId(remoteId) else merged)?.let { ReminderScheduler.schedule(context, it) }
                pulled++
            }
            val deletedArray = snapshot.getJSONArray("deleted_ids")
            for (index in 0 until deletedArray.length()) {
                val remoteId = deletedArray.getLong(index)
                dao.byRemoteId(remoteId)?.let { local ->
                    if (local.syncState == "clean") {
                        ReminderScheduler.cancel(context, local); dao.delete(local)
                    } else if (local.syncState != "conflict") {
                        dao.update(local.copy(syncState = "conflict")); conflicts++
                    }
                }
            }
            MonthWidget.refresh(context)
            val conflictText = if (conflicts > 0) "，冲突$conflicts（本机修改已保留）" else ""
            onDone(true, "同步完成：上传$pushed，更新$pulled$conflictText")
        } catch (error: SyncException) {
            // A 401 clears the stored token, so hasSession turns false and the user must log in
            // again.
            if (error.status == 401) SecureSession.clear(context)
            onDone(false, "同步失败（${error.status}）：${error.message}")
        } catch (_: Exception) {
            // Database changes already made in this run are kept, and unsent rows remain pending
            // for the next sync.
            onDone(false, "暂未完成同步：请检查私网/VPN、网络和服务器状态，本机修改已保留")
        }
    }
}
