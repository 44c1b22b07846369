/*
 * Holds one search result's note ID, title, excerpt, kind and ISO timestamp.
 */
package com.milezo.app.core

data class SafeNoteSearchHit(
    val noteId: String,
    val title: String,
    val excerpt: String,
    val kind: NoteKind,
    val createdAtIso: String
)
