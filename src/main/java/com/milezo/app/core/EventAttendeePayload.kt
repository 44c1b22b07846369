package com.milezo.app.core

/**
 * Per-event attendee payload.
 */
data class EventAttendeePayload(
    val eventPseudoId: String,
    val displayName: String,
    val headline: String,
    val lookingFor: List<String> = emptyList(),
    val offering: List<String> = emptyList(),
    val interests: List<String> = emptyList(),
    val sessions: List<String> = emptyList(),
    val zone: String = "Main Hall",
    val availability: Availability = Availability.OPEN_TO_CHAT,
    val discoverable: Boolean = true,
)
