/*
 * Room queries over local_events. range, upcoming and byId hide rows with deleted set, but the
 * clientUuid, remoteId, conflict and sync lookups still return them. dayKey is compared as text,
 * so ranges depend on its sortable format.
 */
package de.ixsarel.lvtonbao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface EventDao {
    @Query("""
        SELECT * FROM local_events
        WHERE dayKey >= :first AND dayKey < :after AND deleted = 0
        ORDER BY dayKey, timeMinutes, id
    """)
    /**
     * Half-open: first is inclusive and after is exclusive; id breaks ties between events at the
     * same minute.
     */
    fun range(first: String, after: String): List<LocalEvent>

    @Query("SELECT * FROM local_events WHERE deleted = 0 AND dayKey >= :first ORDER BY dayKey, timeMinutes")
    fun upcoming(first: String): List<LocalEvent>

    @Query("SELECT * FROM local_events WHERE id = :id AND deleted = 0")
    fun byId(id: Long): LocalEvent?

    @Query("SELECT * FROM local_events WHERE clientUuid = :clientUuid LIMIT 1")
    fun byClientUuid(clientUuid: String): LocalEvent?

    @Query("SELECT * FROM local_events WHERE remoteId = :remoteId LIMIT 1")
    fun byRemoteId(remoteId: Long): LocalEvent?

    @Query("SELECT * FROM local_events WHERE syncState = 'conflict' ORDER BY updatedAt DESC")
    fun conflicts(): List<LocalEvent>

    /**
     * Includes conflict and deleted rows, oldest update first.
     */
    @Query("SELECT * FROM local_events WHERE syncState != 'clean' ORDER BY updatedAt ASC")
    fun pendingSync(): List<LocalEvent>

    /**
     * With REPLACE, an existing primary key makes SQLite delete the old row before inserting and
     * return the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun create(event: LocalEvent): Long

    @Update
    fun update(event: LocalEvent)

    @Delete
    fun delete(event: LocalEvent)
}
