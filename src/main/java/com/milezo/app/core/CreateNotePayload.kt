package com.milezo.app.core

/** The in-core shape of a `CreateNote` request. */
data class CreateNotePayload(
    val title: String? = null,
    val body: String,
    val kind: NoteKind = NoteKind.QUICK,
    val sensitivity: SensitivityTier = SensitivityTier.PERSONAL,
)
