/*
 * Pairs a server profile payload with its hash, a verified flag and a card URL.
 */
package com.milezo.app.data

data class ProfileSyncResult(
    val profile: ServerProfilePayload,
    val profileHash: String,
    val verified: Boolean,
    val cardUrl: String
)
