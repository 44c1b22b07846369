/*
 * Pairs a requester ID with its local goals, which default to an empty list.
 */
package com.milezo.app.core

data class QuakeRequestPayload(
    val requesterId: String,
    val privateLocalGoals: List<String> = emptyList()
)
