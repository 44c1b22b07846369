/*
 * Holds a reminder with a display due label, due time in epoch milliseconds and a completion flag;
 * createdAtMs defaults to System.currentTimeMillis() when each instance is built.
 */
package com.milezo.app.data

data class ReminderEntity(
    val id: String,
    val title: String,
    val dueLabel: String,
    val dueEpochMs: Long,
    val completed: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis()
)
