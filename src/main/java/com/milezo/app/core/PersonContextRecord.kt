package com.milezo.app.core

/**
 * Defaults give a PERSONAL record with no notes that is not marked aboutOthers.
 */
data class PersonContextRecord(
    val id: String,
    val name: String,
    val title: String,
    val company: String,
    val relationship: String,
    val metAt: String,
    val shareableNotes: List<String> = emptyList(),

    // Private local memory only. This is not included in QuakeRequestPayload.
    val privateNotes: List<String> = emptyList(),
    val sensitivity: SensitivityTier = SensitivityTier.PERSONAL,
    val aboutOthers: Boolean = false
)
