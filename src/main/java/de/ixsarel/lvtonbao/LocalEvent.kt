package de.ixsarel.lvtonbao

import java.util.UUID

/**
 * Each new instance gets a fresh clientUuid and the current updatedAt, and starts with syncState
 * "dirty".
 */
data class LocalEvent(
    val id: Long = 0,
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
