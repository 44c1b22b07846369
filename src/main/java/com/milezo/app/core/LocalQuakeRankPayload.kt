/*
 * Bundles the local attendee and the others with optional block, already-met, exposure-count and
 * goal data, all empty by default.
 */
package com.milezo.app.core

data class LocalQuakeRankPayload(
    val me: EventAttendeePayload,
    val attendees: List<EventAttendeePayload>,
    val blockedEitherWay: List<String> = emptyList(),
    val alreadyMetIds: List<String> = emptyList(),
    val exposureCounts: Map<String, Int> = emptyMap(),
    val privateLocalGoals: List<String> = emptyList()
)
