/*
 * Card record; its id and its active flag, false by default, are not written into card links.
 */
package com.milezo.app.data

data class CardEntity(
    val id: String,
    val persona: String,
    val fullName: String,
    val role: String,
    val company: String,
    val handle: String,
    val email: String,
    val lookingFor: String,
    val offering: String,
    val active: Boolean = false,
)
