/*
 * Marks an SMS as court-related when its sender or body contains any built-in keyword or any user
 * extra from the "settings" preferences, ignoring case, and builds a CourtSms row from it.
 * classify re-reads the keywords on each call, gathers http(s) links and hashes a dedupe key to
 * SHA-256, so a message caught twice in the same minute gets one fingerprint.
 */
package de.ixsarel.lvtonbao

import android.content.Context
import java.security.MessageDigest

object CourtClassifier {
    private val defaults = listOf(
        "法官", "法院", "人民法院", "12368", "电子送达", "送达平台", "开庭", "传票", "举证通知", "应诉通知",
        "判决书", "裁定书", "调解书", "执行通知", "审判庭", "诉讼服务", "书记员", "庭审", "案号"
    )
    private val linkRegex = Regex("https?://[^\\s<>\"'，。；、！？【】（）\\u3000]+", RegexOption.IGNORE_CASE)

    fun keywords(context: Context): List<String> {
        val extra = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("extra_keywords", "").orEmpty()
        // Extras split on ASCII comma, full-width comma or newline; entries under two characters,
        // blanks included, are dropped.
        return (defaults + extra.split(',', '，', '\n').map { it.trim() })
            .filter { it.length >= 2 || it == "法官" }
            .distinct()
    }

    fun extraKeywords(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("extra_keywords", "").orEmpty()

    fun setExtraKeywords(context: Context, value: String) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("extra_keywords", value.take(1000)).apply()
    }

    fun classify(context: Context, sender: String, body: String, receivedAt: Long): CourtSms? {
        if (body.isBlank()) return null
        val hits = keywords(context).filter { sender.contains(it, true) || body.contains(it, true) }
        if (hits.isEmpty()) return null
        // Trailing punctuation the regex lets through is trimmed, and duplicates are dropped in
        // first-seen order.
        val links = linkRegex.findAll(body).map { it.value.trimEnd('.', ',', ';', ')', ']', '}', '！') }.distinct().toList()
        // Dedupe key: sender, trimmed body and the minute of receipt
        val key = sender + "\u0000" + body.trim() + "\u0000" + receivedAt / 60000
        // Each byte is masked to 0..255 so negative bytes print as two hex digits, giving 64
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The sender is cut to 100 characters and the body to 12000; id 0 lets Room assign the
        // key.
        return CourtSms(0, digest, sender.trim().take(100), body.take(12000), receivedAt, hits.joinToString("、"), links.joinToString("\n"))
    }
}
