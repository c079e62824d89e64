package de.ixsarel.lvtonbao

import android.content.Context

/**
 * The sync session in the app's private preferences. clear() drops only the token: the owner
 * stays, so the device keeps refusing another username after logout.
 */
object SecureSession {
    private fun prefs(context: Context) = context.getSharedPreferences("sync_session", Context.MODE_PRIVATE)
    fun read(context: Context): String? = prefs(context).getString("token", null)
    fun owner(context: Context): String? = prefs(context).getString("owner", null)
    fun save(context: Context, token: String, username: String) = prefs(context).edit().putString("token", token).putString("owner", username).apply()
    fun clear(context: Context) = prefs(context).edit().remove("token").apply()
}
