/*
 * One process-wide Room database for LocalEvent, built lazily under double-checked locking on the
 * companion and opened with the application context so no Activity is held. Version 2 adds the
 * sync columns to older files through MIGRATION_1_2.
 */
package de.ixsarel.lvtonbao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [LocalEvent::class], version = 2, exportSchema = false)
abstract class EventDatabase : RoomDatabase() {
    abstract fun events(): EventDao

    companion object {
        /**
         * Volatile lets other threads see a built instance without taking the lock.
         */
        @Volatile private var instance: EventDatabase? = null
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_events ADD COLUMN clientUuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_events ADD COLUMN remoteId INTEGER")
                db.execSQL("ALTER TABLE local_events ADD COLUMN remoteVersion INTEGER NOT NULL DEFAULT 0")
                // Rows that already exist start as 'dirty' with an empty clientUuid and a null
                // remoteId, so pendingSync returns all of them after the upgrade.
                db.execSQL("ALTER TABLE local_events ADD COLUMN syncState TEXT NOT NULL DEFAULT 'dirty'")
                db.execSQL("ALTER TABLE local_events ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
            }
        }
        fun get(context: Context): EventDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, EventDatabase::class.java, "lvtonbao_calendar.db")
                .addMigrations(MIGRATION_1_2).build().also { instance = it }
        }
    }
}
