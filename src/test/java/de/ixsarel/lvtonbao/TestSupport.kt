package de.ixsarel.lvtonbao

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.room.RoomDatabase
import java.util.concurrent.Callable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Closes the databases that an earlier test's application opened, so each test starts empty. */
fun resetDatabases() {
    listOf(EventDatabase::class.java, SmsDatabase::class.java).forEach { type ->
        val field = type.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as RoomDatabase?)?.close()
        field.set(null, null)
    }
}

/**
 * Runs the app's executors and the main looper until [done] holds and the work queued by then has
 * run too, or fails after 20 s.
 */
fun settle(done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        val finished = done()
        repeat(3) {
            CalendarEngine.executor.submit {}.get()
            SmsStore.background.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (finished) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
        Thread.sleep(50)
    }
}

fun <T> events(block: (EventDao) -> T): T =
    CalendarEngine.executor.submit(Callable { block(EventDatabase.get(RuntimeEnvironment.getApplication()).events()) }).get()

fun <T> messages(block: (CourtSmsDao) -> T): T =
    SmsStore.background.submit(Callable { block(SmsDatabase.get(RuntimeEnvironment.getApplication()).messages()) }).get()

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }
fun View.view(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }
/** Clicks the view that shows [text], or its nearest ancestor that listens for clicks. */
fun View.click(text: String) {
    var target: View = view(text)
    while (!target.hasOnClickListeners()) target = target.parent as View
    target.performClick(); settle()
}

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
fun AlertDialog.content(): View = window!!.decorView
fun AlertDialog.fields(): List<EditText> = content().all().filterIsInstance<EditText>()
fun AlertDialog.message(): String = shadowOf(this).message.toString()
fun AlertDialog.press(which: Int) { getButton(which).performClick(); settle() }
