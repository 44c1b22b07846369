/*
 * Bundles a query, its hits, the excluded sensitive count and two exclusion flags that default to
 * true.
 */
package com.milezo.app.core

data class SearchNotesFunctionResult(
    val query: String,
    val hits: List<SafeNoteSearchHit>,
    val excludedSensitiveCount: Int,
    val secretNotesExcluded: Boolean = true,
    val aboutOthersExcluded: Boolean = true
)
