package de.ixsarel.lvtonbao

import android.content.Context
import android.provider.Telephony
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SmsStore {
    val background: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Reads the whole SMS inbox and stores what CourtClassifier matches. Returns (messages read,
     * rows added); a message stored before adds nothing.
     */
    fun scanInbox(context: Context): Pair<Int, Int> {
        val dao = SmsDatabase.get(context).messages()
        var scanned = 0
        var added = 0
        val columns = arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)
        context.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                scanned++
                val match = CourtClassifier.classify(context, cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getLong(2)) ?: continue
                if (dao.insert(match) != -1L) added++
            }
        }
        return scanned to added
    }
}
