/*
 * Matches PersonContextRecord except privateNotes, sensitivity and aboutOthers; id becomes
 * personId, and shareableNotes has no default.
 */
package com.milezo.app.core

data class SafePersonContext(
    val personId: String,
    val name: String,
    val title: String,
    val company: String,
    val relationship: String,
    val metAt: String,
    val shareableNotes: List<String>
)
