/*
 * Holds one note as an immutable value with its text, kind, sensitivity tier and flags.
 */
package com.milezo.app.core

/**
 * Only id, title and body are required; every other field has a default.
 */
data class VaultNoteRecord(
    val id: String,
    val title: String,
    val body: String,
    val kind: NoteKind = NoteKind.QUICK,
    val sensitivity: SensitivityTier = SensitivityTier.PERSONAL,
    val aboutOthers: Boolean = false,
    val secretWarning: Boolean = false,
    val embeddingEligible: Boolean = true,
    /** ISO-8601 created timestamp. */
    val createdAtIso: String = "2026-11-23T00:00:00Z",
)
