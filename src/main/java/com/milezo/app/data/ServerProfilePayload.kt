/*
 * Holds one profile's fields as immutable values. Because it is a data class, it gets value
 * equality, copy and toString, and modules is a list of strings.
 */
package com.milezo.app.data

data class ServerProfilePayload(
    val accountId: String,
    val credentialId: String,
    val fullName: String,
    val handle: String,
    val role: String,
    val company: String,
    val city: String,
    val bio: String,
    val voiceStyle: String,
    val lookingFor: String,
    val offering: String,
    val modules: List<String>,
    val profileHash: String,
    val cardUrl: String,
    val verified: Boolean,
)
