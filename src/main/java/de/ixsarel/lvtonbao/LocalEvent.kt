/*
 * Stores one calendar event as a Room row in local_events, holding both its display fields and the
 * bookkeeping used to sync it.
 */
package de.ixsarel.lvtonbao

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A new row starts out "dirty", with a fresh random clientUuid, no remoteId and the current time
 * as updatedAt.
 */
@Entity(tableName = "local_events")
data class LocalEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val dayKey: String,
    val timeMinutes: Int,
    val allDay: Boolean = false,
    val category: String = "task",
    val location: String = "",
    val notes: String = "",
    val status: String = "pending",
    val reminders: String = "10080,4320,1440,120",
    val updatedAt: Long = System.currentTimeMillis(),
    val clientUuid: String = UUID.randomUUID().toString(),
    val remoteId: Long? = null,
    val remoteVersion: Int = 0,
    val syncState: String = "dirty",
    val deleted: Boolean = false,
)
