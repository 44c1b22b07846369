/*
 * Pairs a lookup query with its results and a count of sensitive entries left out.
 */
package com.milezo.app.core

data class LookupPersonFunctionResult(
    val query: String,
    val results: List<SafePersonContext>,
    val excludedSensitiveCount: Int
)
