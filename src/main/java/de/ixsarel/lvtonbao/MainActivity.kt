/*
 * Builds a single screen in code to list court-related text messages that have been found on the
 * phone and saved locally. Database reads, inbox scans and state changes run on SmsStore's
 * background executor. Their results come back through runOnUiThread, which skips any update once
 * the activity is finishing or destroyed. loadMessages fills the rows list, and renderItems draws
 * it again through the current filter and search text. While the screen is in the foreground, a
 * handler task repeats the load so that records added elsewhere appear here.
 */
package de.ixsarel.lvtonbao

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every view is created by code, so the fields below are assigned in makeScreen, and later methods
 * expect onCreate to have run it first.
 */
class MainActivity : Activity() {
    private val navy = Color.rgb(18, 42, 70)
    private val teal = Color.rgb(24, 127, 151)
    private val ink = Color.rgb(28, 49, 72)
    private val muted = Color.rgb(110, 129, 151)
    private val light = Color.rgb(244, 248, 252)
    private val white = Color.WHITE
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last list that loadMessages returned, and renderItems filters this list without
     * going back to the database.
     */
    private var rows: List<CourtSms> = emptyList()
    /**
     * Holds one of the codes "all", "links" or "pending" from the filter buttons, and renderItems
     * matches against those same strings.
     */
    private var filter = "all"
    private lateinit var list: LinearLayout
    private lateinit var search: EditText
    private lateinit var summary: TextView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = navy
        window.navigationBarColor = navy
        // The screen is built before loading starts, so summary and list exist by the time the
        // background result arrives.
        makeScreen()
        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        // Any pending refresh is removed before a new one is posted, so each resume leaves only
        // one 12-second chain running.
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, 12_000)
        if (::status.isInitialized) updatePermissions()
    }

    override fun onPause() {
        // Stops the refresh chain so no reloads happen while the screen is not visible.
        handler.removeCallbacks(refreshTask)
        super.onPause()
    }

    /**
     * Turns dp into pixels and drops the fraction; at density 2.75, dp(13) is 35.75, which becomes
     * 35.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * A 1dp border is drawn only when a stroke colour is passed, and the radius is given in dp.
     */
    private fun shape(color: Int, radius: Int = 12, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }
    private fun text(value: String, size: Float, color: Int = ink, bold: Boolean = false): TextView = TextView(this).apply {
        this.text = value; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD); setLineSpacing(dp(2).toFloat(), 1f)
    }
    private fun button(label: String, filled: Boolean = false, action: () -> Unit): TextView = text(label, 13f, if (filled) white else navy, true).apply {
        setPadding(dp(13), dp(11), dp(13), dp(11)); gravity = Gravity.CENTER; background = shape(if (filled) teal else light, 10); setOnClickListener { action() }
    }
    private fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Adds the child at full parent width and its own height, with the top and bottom margins
     * given in dp.
     */
    private fun place(parent: LinearLayout, child: View, top: Int = 0, bottom: Int = 0) {
        parent.addView(child, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top); bottomMargin = dp(bottom)
        })
    }

    private fun makeScreen() {
        val root = column().apply { setBackgroundColor(light) }
        setContentView(root)

        val header = column().apply {
            setPadding(dp(23), dp(24), dp(23), dp(22)); setBackgroundColor(navy)
            place(this, text("律通宝  ·  LAW WORKSPACE", 22f, white, true))
            place(this, text("法院短信智能发现  /  Android V0.4", 12f, Color.rgb(175, 207, 224)), top = 7)
        }
        root.addView(header)

        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        // A height of 0 with weight 1 makes the scroll area take all the space left below the
        // header.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val body = column().apply { setPadding(dp(16), dp(18), dp(16), dp(38)) }
        scroll.addView(body)

        val privacy = column().apply {
            background = shape(white, 13, Color.rgb(225, 234, 242)); setPadding(dp(18), dp(16), dp(18), dp(16))
            place(this, text("🔒  本机筛选 · 隐私优先", 15f, navy, true))
            place(this, text("仅在你授权后扫描短信；只保存匹配到法院关键词的内容，其他短信不存储、不上传。当前版本不上传任何短信，也不会自动访问链接或发送短信。", 12.5f, muted), top = 8)
            // The status view must be assigned here, because updatePermissions at the end of
            // makeScreen writes to it.
            status = text("正在检查短信权限", 12f, teal, true)
            place(this, status, top = 12)
            val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(button("授权短信权限", filled = true) { requestSmsPermissions() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(button("扫描历史短信") { scanSms() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            place(this, row, top = 15)
        }
        place(body, privacy)

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(button("＋ 自定义关键词") { editKeywords() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(button("原生月历与提醒") { openCalendar() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(9) })
        place(body, actions, top = 14)

        summary = text("正在读取...", 16f, navy, true)
        place(body, summary, top = 26, bottom = 10)

        search = EditText(this).apply {
            isSingleLine = true; hint = "搜索发送人 / 案号 / 短信内容"; textSize = 14f
            background = shape(white, 10, Color.rgb(219, 229, 238)); setPadding(dp(14), dp(12), dp(14), dp(12))
            addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Every keystroke redraws the list; renderItems gives up if list has not yet been
                // created at that point.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderItems()
                override fun afterTextChanged(s: Editable?) = Unit })
        }
        place(body, search)

        val filters = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each code here has to match a branch in renderItems, because any other code hides every
        // row.
        listOf("all" to "全部", "links" to "含链接", "pending" to "待处理").forEach { (code, label) ->
            filters.addView(button(label) { filter = code; renderItems() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(5) })
        }
        place(body, filters, top = 12)

        list = column(); place(body, list, top = 14)
        place(body, button("清除本地识别记录") { confirmClear() }, top = 23)
        place(body, text("提示：新短信由系统广播自动检测。部分安卓设备需要在设置中允许限制权限，并将律通宝加入后台运行白名单。法院文件下载和AI识别仍在后续阶段。", 11f, muted), top = 15)
        updatePermissions()
    }

    /**
     * Both permissions are needed: reading covers the history scan and receiving covers new
     * messages.
     */
    private fun permissionsOk(): Boolean = checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
        checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
    private fun updatePermissions() {
        val read = checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        val receive = checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        status.text = if (read && receive) "● 已授权：历史扫描和新短信监听" else "● 尚未完全授权：历史读取=${if (read) "允许" else "未允许"} / 新短信监听=${if (receive) "允许" else "未允许"}"
    }
    private fun requestSmsPermissions() {
        // When access is already granted, the rationale dialog is skipped and a scan starts at
        // once.
        if (permissionsOk()) { Toast.makeText(this, "短信权限已授权", Toast.LENGTH_SHORT).show(); scanSms(); return }
        AlertDialog.Builder(this).setTitle("短信读取权限").setMessage("律通宝需要读取短信和接收新短信通知，只在手机本地筛选法院相关短信。其他短信不存储，当前版本没有服务器传输功能。你可随时在系统设置中撤销授权。")
            .setNegativeButton("取消", null).setPositiveButton("继续授权") { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), 100)
            }.show()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); updatePermissions()
        // The status line is refreshed for every result, but only request code 100, the one used
        // in requestSmsPermissions, leads to a scan or to the settings dialog.
        if (requestCode == 100) {
            if (permissionsOk()) scanSms() else AlertDialog.Builder(this).setTitle("权限未全部开放")
                .setMessage("如果你已同意授权，但系统仍拒绝，可能是安卓的“受限制设置”拦截。请在系统设置 → 应用 → 律通宝 → 允许受限制的设置中检查（不同厂商菜单可能不同）。也可在此页面手动查看权限。")
                .setPositiveButton("打开应用设置") { _, _ -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
                .setNegativeButton("以后再说", null).show()
        }
    }

    private fun scanSms() {
        // Without permission, control goes to the request flow, which starts a scan only after
        // access is granted.
        if (!permissionsOk()) { requestSmsPermissions(); return }
        status.text = "● 正在扫描历史短信，仅保留关键词匹配项..."
        SmsStore.background.execute {
            try {
                // The toast reads result.first as the number of messages scanned and result.second
                // as the number of new matches.
                val result = SmsStore.scanInbox(applicationContext)
                runOnUiThread {
                    // The scan may end after the user has left the screen, so views are touched
                    // only while the activity is still alive.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    updatePermissions()
                    Toast.makeText(this, "扫描 ${result.first} 条，新增 ${result.second} 条法院相关短信", Toast.LENGTH_LONG).show(); loadMessages()
                }
            } catch (_: Exception) { runOnUiThread { if (!isFinishing && !isDestroyed) status.text = "历史扫描失败：请检查系统短信权限和短信应用" } }
        }
    }

    private fun loadMessages() {
        SmsStore.background.execute {
            try {
                // The list and the total come from two separate queries, and the summary reports
                // the total even when latest returns fewer rows.
                val latest = SmsDatabase.get(applicationContext).messages().latest(); val total = SmsDatabase.get(applicationContext).messages().count()
                runOnUiThread { if (isFinishing || isDestroyed) return@runOnUiThread; rows = latest; summary.text = "已发现 $total 条相关短信"; renderItems() }
            } catch (_: Exception) { runOnUiThread { if (!isFinishing && !isDestroyed) summary.text = "本地数据库暂不可用" } }
        }
    }

    private fun renderItems() {
        // Also guards against the text watcher firing before makeScreen has created list.
        if (!::list.isInitialized) return
        list.removeAllViews(); val query = search.text.toString().trim()
        val shown = rows.filter { item ->
            val hiddenByFilter = when (filter) { "all" -> false; "links" -> item.links.isBlank(); "pending" -> item.state != "pending"; else -> true }
            // A blank query lets everything through, and otherwise the sender or the body must
            // contain the query, ignoring case; for example, a query of "abc" keeps a body that
            // contains "ABC".
            !(hiddenByFilter ||
                (query.isNotBlank() && !item.body.contains(query, true) && !item.sender.contains(query, true)))
        }
        if (shown.isEmpty()) {
            place(list, text("暂无匹配内容\n\n可以先授权并扫描历史短信。", 13f, muted).apply { setPadding(dp(8), dp(43), dp(8), dp(43)); gravity = Gravity.CENTER }); return
        }
        // At most 80 cards are built, and a note below them says when more rows matched.
        shown.take(80).forEach { item ->
            val card = column().apply {
                background = shape(white, 12, Color.rgb(224, 233, 242)); setPadding(dp(14), dp(13), dp(14), dp(13)); isClickable = true
                setOnClickListener { showDetail(item) }
            }
            val topText = item.sender + if (item.links.isNotBlank()) "    🔗 有送达链接" else ""
            place(card, text(topText, 14f, navy, true))
            // The label for any state other than pending or done falls back to the ignored text.
            place(card, text(dateFmt.format(Date(item.receivedAt)) + "   ·   " + when(item.state) { "pending" -> "待处理"; "done" -> "已处理"; else -> "已忽略" }, 11f, muted), top = 5)
            // The preview joins the lines, trims the result and keeps at most 115 characters.
            place(card, text(item.body.replace("\n", " ").trim().take(115), 12.5f, ink), top = 9)
            place(card, text("匹配：${item.keywords}", 11f, teal), top = 8)
            place(list, card, bottom = 9)
        }
        if (shown.size > 80) place(list, text("仅展示前80条，可通过搜索查找其他记录。", 12f, muted), top = 8)
    }

    private fun showDetail(item: CourtSms) {
        val body = column().apply {
            setPadding(dp(18), dp(12), dp(18), dp(10))
            place(this, text("来源：${item.sender}", 14f, navy, true))
            place(this, text(dateFmt.format(Date(item.receivedAt)), 12f, muted), top = 7)
            place(this, text(item.body, 14f, ink), top = 16)
            place(this, text("关键词：${item.keywords}", 12f, teal), top = 14)
            if (item.links.isNotBlank()) {
                place(this, text("发现的链接（不会自动访问）", 12f, navy, true), top = 17)
                // Links are stored one per line, so each line becomes its own button labelled with
                // its first 56 characters, while the confirm dialog shows the full link.
                item.links.split('\n').forEach { link -> place(this, button("打开：${link.take(56)}") {
                        AlertDialog.Builder(this@MainActivity).setTitle("确认打开外部网页").setMessage("这条链接来自短信，不一定真实可信。\n\n$link\n\n确认发送到浏览器打开？")
                            .setNegativeButton("取消", null).setPositiveButton("打开") { _, _ ->
                                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: Exception) { Toast.makeText(this@MainActivity, "未找到可打开的浏览器", Toast.LENGTH_SHORT).show() }
                            }.show()
                    }, top = 7)
                }
            }
        }
        val scroll = ScrollView(this).apply { addView(body) }
        // The neutral button moves done back to pending and moves any other state to done, while
        // the positive button always sets ignored.
        AlertDialog.Builder(this).setTitle("法院短信详情").setView(scroll).setNegativeButton("关闭", null)
            .setNeutralButton(if (item.state == "done") "标为待处理" else "标为已处理") { _, _ -> updateState(item.id, if (item.state == "done") "pending" else "done") }
            .setPositiveButton("忽略") { _, _ -> updateState(item.id, "ignored") }.show()
    }
    private fun updateState(id: Long, state: String) {
        // The write happens off the main thread and is then followed by a full reload, so the list
        // reflects the new state.
        SmsStore.background.execute { SmsDatabase.get(applicationContext).messages().updateState(id, state); runOnUiThread { if (!isFinishing && !isDestroyed) loadMessages() } }
    }

    private fun editKeywords() {
        // The field starts with the saved extra keywords, so saving replaces the whole set instead
        // of adding to it.
        val input = EditText(this).apply { setText(CourtClassifier.extraKeywords(this@MainActivity)); hint = "例如：承办法官，书记员通知"; setPadding(dp(18), dp(12), dp(18), dp(12)) }
        AlertDialog.Builder(this).setTitle("增加自定义关键词").setMessage("默认法院关键词始终有效。多个额外关键词用中文或英文逗号隔开。")
            .setView(input).setNegativeButton("取消", null).setPositiveButton("保存") { _, _ ->
                CourtClassifier.setExtraKeywords(this, input.text.toString())
                // Saving does not change existing records, and history matches these keywords only
                // after a new scan.
                Toast.makeText(this, "已保存；重新扫描可匹配历史短信", Toast.LENGTH_LONG).show()
            }.show()
    }
    private fun confirmClear() {
        AlertDialog.Builder(this).setTitle("删除本机法院短信记录？").setMessage("会清空律通宝本地已筛选内容，但不会删除手机原生短信。后续仍可重新扫描找回。")
            .setNegativeButton("取消", null).setPositiveButton("删除") { _, _ ->
                SmsStore.background.execute { SmsDatabase.get(applicationContext).messages().deleteAll(); runOnUiThread { if (!isFinishing && !isDestroyed) loadMessages() } }
            }.show()
    }
    private fun openCalendar() { startActivity(Intent(this, CalendarActivity::class.java)) }
    // Reloads the stored messages every 12 seconds while the screen is in the foreground.
    private val refreshTask = object : Runnable { override fun run() { loadMessages(); handler.postDelayed(this, 12_000) } }
    /**
     * Times are shown in COURT_ZONE rather than the device's own zone, and this formatter is used
     * only from main-thread rendering code here.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone(COURT_ZONE) }
}
