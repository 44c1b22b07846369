/*
 * Event record; checkedIn and active both start false unless given.
 */
package com.milezo.app.data

data class EventEntity(
    val id: String,
    val name: String,
    val venue: String,
    val dateLabel: String,
    val checkedIn: Boolean = false,
    val active: Boolean = false
)
