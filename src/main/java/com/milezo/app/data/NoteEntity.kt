/*
 * Describes one note whose optional fields have defaults, and updatedAtMs defaults to the clock
 * reading at construction.
 */
package com.milezo.app.data

data class NoteEntity(
    val id: String,
    val title: String,
    val body: String,
    val kind: String = "quick",
    val tags: String = "",
    val isSecret: Boolean = false,
    val secretWarning: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
