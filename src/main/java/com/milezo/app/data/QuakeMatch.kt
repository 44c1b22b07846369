/*
 * Pairs a person with a numeric score, a reason text and the matched tags.
 */
package com.milezo.app.data

data class QuakeMatch(
    val person: PersonEntity,
    val score: Double,
    val reason: String,
    val matchedTags: List<String>
)
