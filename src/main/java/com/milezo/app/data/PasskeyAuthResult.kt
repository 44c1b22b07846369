/*
 * Bundles, as one immutable value, a session token, account and credential identifiers,
 * key-storage and biometric flags, a status note and an optional server profile.
 */
package com.milezo.app.data

data class PasskeyAuthResult(
    val sessionToken: String,
    val accountId: String,
    val credentialId: String,
    val passkeyFingerprint: String,
    val profileComplete: Boolean,
    val profile: ServerProfilePayload?,
    val hardwareBacked: Boolean,
    val strongBoxBacked: Boolean,
    val biometricVerified: Boolean,
    val statusNote: String
)
