package de.ixsarel.lvtonbao

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (parts.isEmpty()) return
        // The receipt time, as the inbox's date column holds it, so a later scan finds the same
        // fingerprint.
        val receivedAt = System.currentTimeMillis()
        val result = goAsync()
        SmsStore.background.execute {
            try {
                // A long SMS arrives in several parts; those from one sender are joined in order.
                parts.groupBy { it.displayOriginatingAddress.orEmpty() }.forEach { (sender, pieces) ->
                    val body = pieces.joinToString("") { it.displayMessageBody.orEmpty() }
                    CourtClassifier.classify(context, sender, body, receivedAt)?.let { SmsDatabase.get(context).messages().insert(it) }
                }
            } catch (_: Exception) {
            } finally {
                result.finish()
            }
        }
    }
}
