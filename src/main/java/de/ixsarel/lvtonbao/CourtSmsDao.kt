package de.ixsarel.lvtonbao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CourtSmsDao {
    /**
     * Newest first. The screen shows 80 cards and searches the rest, so more than that are loaded.
     */
    @Query("SELECT * FROM court_messages ORDER BY receivedAt DESC, id DESC LIMIT 1000")
    fun latest(): List<CourtSms>

    @Query("SELECT COUNT(*) FROM court_messages")
    fun count(): Int

    @Query("UPDATE court_messages SET state = :state WHERE id = :id")
    fun updateState(id: Long, state: String)

    @Query("DELETE FROM court_messages")
    fun deleteAll()

    /**
     * IGNORE skips a message whose fingerprint is already stored and then returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(message: CourtSms): Long
}
