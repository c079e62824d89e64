/*
 * Room row for a detected court SMS. The unique fingerprint index allows one row per dedupe key,
 * state starts as "pending" and foundAt is set when the object is built.
 */
package de.ixsarel.lvtonbao

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "court_messages",
    indices = [Index("fingerprint", unique = true), Index("state"), Index("foundAt")]
)
data class CourtSms(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fingerprint: String,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val keywords: String,
    val links: String,
    val state: String = "pending",
    val foundAt: Long = System.currentTimeMillis(),
)
