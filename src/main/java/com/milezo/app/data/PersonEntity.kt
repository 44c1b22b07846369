/*
 * Holds one immutable record of a person linked to an event by eventId; flags default to false,
 * optional text fields to empty strings, and two accessors turn the stored tag strings into lists.
 */
package com.milezo.app.data

data class PersonEntity(
    val id: String,
    val eventId: String,
    val name: String,
    val role: String,
    val company: String,
    val zone: String,
    val metAt: String,
    val verified: Boolean = false,
    val lookingFor: String = "",
    val offering: String = "",
    val privateNotes: String = "",
    val connected: Boolean = false,
    val blocked: Boolean = false,
    val ndaSigned: Boolean = false,
    val ndaId: String = "",
    val ndaTime: String = ""
) {
    /**
     * Each call re-splits the stored string, so no list is cached.
     */
    fun getLookingForTags(): List<String> = lookingFor.splitTags()
    fun getOfferingTags(): List<String> = offering.splitTags()
}
