package com.milezo.app.core

/**
 * Result of creating a note through an AppFunction. Carries the note's identity plus whether AI will see the note.
 */
data class CreateNoteFunctionResult(
    val noteId: String,
    val title: String,
    val kind: NoteKind,
    val sensitivity: SensitivityTier,
    val secretWarning: Boolean,
    val embeddingEligible: Boolean,
    val warning: String?,
)
