package com.milezo.app.data

/**
 * The user's profile.
 */
data class UserProfile(
  val name: String = "",
  val role: String = "",
  val company: String = "",
  val handle: String = "",
  val lookingFor: String = "",
  val offering: String = "",
  val verified: Boolean = false,
  val city: String = "",
  val bio: String = "",
  val accountId: String = "",
  // ── Cryptographic identity ──────────────────────────────────────
  val credentialId: String = "",
  val passkeyFingerprint: String = "",
  val profileHash: String = "",
  // How the passkey was last confirmed (biometric, TEE, StrongBox), shown under the card's seal.
  val passkeyBiometricStatus: String = ""
) {
  /** First word of the trimmed name, or "there" when the name is blank. */
  val firstName: String
    get() = name.trim().substringBefore(' ').ifBlank { "there" }

  /**
   * Derived from lookingFor through splitTags on every read and never stored, so it always follows
   * the current raw field.
   */
  val lookingForTags: List<String>
    get() = splitTags(lookingFor)

  /**
   * Derived from offering the same way as lookingForTags, recomputed on every access.
   */
  val offeringTags: List<String>
    get() = splitTags(offering)

  /** Whether the compulsory profile fields pass validation. */
  val hasCompleteProfile: Boolean
    get() = MeuPasskeyCrypto.validateCompulsoryProfile(
      fullName = name, handle = handle, role = role, city = city, bio = bio
    ).isValid
}
