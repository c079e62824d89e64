/*
 * Declares the Room database of CourtSms rows and shares one instance of it: get() checks the
 * volatile field, then checks again under the lock, so racing first calls build it only once, from
 * the application context.
 */
package de.ixsarel.lvtonbao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CourtSms::class], version = 1, exportSchema = false)
abstract class SmsDatabase : RoomDatabase() {
    abstract fun messages(): CourtSmsDao

    companion object {
        @Volatile private var instance: SmsDatabase? = null
        fun get(context: Context): SmsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, SmsDatabase::class.java, "lvtonbao_court_sms.db")
                .build().also { instance = it }
        }
    }
}
