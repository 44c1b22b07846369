/*
 * Holds stateless helpers for a passkey flow: normalizing and validating handles and profile
 * fields, picking a relying-party id from a server URL, mapping credential ids to key aliases,
 * hashing a canonical profile string, and building, signing and verifying challenge messages with
 * SHA256withECDSA. No mutable state is kept, so every function depends only on its arguments and
 * the constants. normalizeHandle feeds the validators and the canonical payload, so a handle is
 * checked and hashed in the same form. Signing goes through a caller-supplied signer or
 * PrivateKey, while verification and fingerprints work from SPKI DER public key bytes.
 */
package com.milezo.app.data

import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/**
 * Passkey helpers: handle and profile validation, profile hashing, key fingerprints and
 * ECDSA P-256 ("SHA256withECDSA") signing and verification. See [verifyEcdsaSha256]/[signEcdsaSha256].
 */
object MeuPasskeyCrypto {
    const val DEFAULT_RP_ID = "meu.to"
    const val PLATFORM = "android_hardware"
    const val P256_SPKI_LEN = 91 // 26-byte prefix + 65-byte uncompressed P-256 point (0x04)
    /**
     * Compared byte for byte with the start of a key in computePasskeyFingerprintFromSpki; its
     * size is also the offset of the point's first byte there.
     */
    private val P256_SPKI_PREFIX =
        byteArrayOf(
            0x30,
            0x59,
            0x30,
            0x13,
            0x06,
            0x07,
            0x2A,
            0x86.toByte(),
            0x48,
            0xCE.toByte(),
            0x3D,
            0x02,
            0x01,
            0x06,
            0x08,
            0x2A,
            0x86.toByte(),
            0x48,
            0xCE.toByte(),
            0x3D,
            0x03,
            0x01,
            0x07,
            0x03,
            0x42,
            0x00,
        )
    /**
     * The {3,32} bound enforces length, so any handle this matches is never empty.
     */
    private val HANDLE_CHARS_REGEX = Regex("^[a-z0-9_.-]{3,32}$")
    /**
     * URL.host already excludes the port, so only characters are checked; bracketed IPv6 hosts or
     * underscores fail and fall back to the default.
     */
    private val BARE_HOST_REGEX = Regex("^[a-z0-9.-]{1,253}$")

    fun normalizeHandle(raw: String): String {
        return raw.trim().removePrefix("@").lowercase()
    }

    fun isValidHandleFormat(raw: String): Boolean {
        val handle = normalizeHandle(raw)
        if (!HANDLE_CHARS_REGEX.matches(handle)) return false
        // first() and last() cannot throw here because the regex already required at least 3
        // characters.
        val first = handle.first()
        val last = handle.last()
        // Rejects "_abc" or "abc." but allows separators inside, as in "a.b".
        return (first in 'a'..'z' || first in '0'..'9') && (last in 'a'..'z' || last in '0'..'9')
    }

    /**
     * A malformed URL makes URL throw, which runCatching turns into an empty host and so the
     * default id.
     */
    fun resolveRpId(cloudUrl: String): String {
        val host =
            runCatching { URL(cloudUrl.trim()).host.lowercase() }
                .getOrDefault("")
        // Leading, trailing or doubled dots would form empty labels, so those hosts are rejected
        // with anything the regex refuses.
        if (host.isEmpty() ||
            host.startsWith('.') ||
            host.endsWith('.') ||
            host.contains("..") ||
            !BARE_HOST_REGEX.matches(host)
        ) {
            return DEFAULT_RP_ID
        }
        return host
    }

    fun keyAliasFor(credentialId: String): String = "${KEY_ALIAS_PREFIX}$credentialId"

    /**
     * Returns null for foreign aliases and for the bare prefix or prefix plus whitespace, so only
     * non-blank ids round-trip from keyAliasFor.
     */
    fun credentialIdFromAlias(alias: String): String? {
        if (!alias.startsWith(KEY_ALIAS_PREFIX)) return null
        return alias.removePrefix(KEY_ALIAS_PREFIX).ifBlank { null }
    }

    /**
     * 16 random bytes encode to 22 base64url characters, since no padding is emitted.
     */
    fun generateCredentialId(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return base64UrlEncode(bytes)
    }

    fun validateCompulsoryProfile(
        fullName: String,
        handle: String,
        role: String,
        city: String,
        bio: String,
    ): ProfileValidationResult {
        // Every field is checked independently and all messages are returned together, null
        // meaning the field passed; lengths count after trimming, so "  a " counts as 1.
        val nameError =
            when {
                fullName.trim().length < 2 -> "Enter your full name (at least 2 characters)."
                else -> null
            }
        val normalizedHandle = normalizeHandle(handle)
        val handleError =
            when {
                // Only the first failing handle check is reported: "@ab" normalizes to "ab" and
                // gets the length message, "ab!" the character message, "-abc" the start/end
                // message.
                normalizedHandle.isEmpty() -> "Choose a unique @handle (3–32 characters)."
                normalizedHandle.length < 3 || normalizedHandle.length > 32 ->
                    "Handle must be 3–32 characters."
                !HANDLE_CHARS_REGEX.matches(normalizedHandle) ->
                    "Use only lowercase letters, numbers, '.', '_' or '-'."
                !isValidHandleFormat(normalizedHandle) ->
                    "Handle must start and end with a letter or number."
                else -> null
            }
        val roleError =
            when {
                role.trim().length < 2 -> "Enter your role or craft (at least 2 characters)."
                else -> null
            }
        val cityError =
            when {
                city.trim().length < 2 -> "Enter your city (at least 2 characters)."
                else -> null
            }
        val bioError =
            when {
                bio.trim().length < 8 -> "Write a short bio (at least 8 characters)."
                else -> null
            }
        return ProfileValidationResult(
            fullNameError = nameError,
            handleError = handleError,
            roleError = roleError,
            cityError = cityError,
            bioError = bioError,
        )
    }

    /**
     * Canonical payload hashed by [computeProfileHash]. It binds the public profile to the account
     * and passkey credential.
     */
    fun buildCanonicalProfilePayload(
        accountId: String,
        credentialId: String,
        fullName: String,
        handle: String,
        role: String,
        city: String,
        bio: String,
    ): String {
        val cleanName = fullName.trim()
        val cleanHandle = normalizeHandle(handle)
        val cleanRole = role.trim()
        val cleanCity = city.trim()
        val cleanBio = bio.trim()
        // Because fields are trimmed and the handle normalized before joining with '|', "@Bob "
        // and "bob" give the same payload and hash.
        return "meu-profile-v1|${accountId.trim()}|${credentialId.trim()}|$cleanName|$cleanHandle|$cleanRole|$cleanCity|$cleanBio"
    }

    fun computeProfileHash(
        accountId: String,
        credentialId: String,
        fullName: String,
        handle: String,
        role: String,
        city: String,
        bio: String,
    ): String {
        val canonical =
            buildCanonicalProfilePayload(
                accountId,
                credentialId,
                fullName,
                handle,
                role,
                city,
                bio,
            )
        // Hashes the payload's UTF-8 bytes and returns 64 lowercase hex characters.
        return sha256Hex(canonical.toByteArray(Charsets.UTF_8))
    }

    /**
     * Derives a human-readable fingerprint from the P-256 public key (SPKI DER). Only uncompressed
     * P-256 SPKI DER keys are accepted; anything else returns null.
     */
    fun computePasskeyFingerprintFromSpki(spkiDer: ByteArray): String? {
        // Only accept P-256 SPKI DER; reject anything else.
        if (spkiDer.size != P256_SPKI_LEN) return null
        // The byte right after the prefix must be 0x04, the uncompressed-point marker the
        // constant's comment describes.
        if (!spkiDer.copyOfRange(0, P256_SPKI_PREFIX.size).contentEquals(P256_SPKI_PREFIX) ||
            spkiDer[P256_SPKI_PREFIX.size] != 0x04.toByte()
        ) return null
        // The hashed point is the final 65 bytes, including that leading 0x04.
        val point = spkiDer.copyOfRange(P256_SPKI_PREFIX.size, spkiDer.size)
        val digest = MessageDigest.getInstance("SHA-256").digest(point)
        // Shows only the first six digest bytes as uppercase hex in three groups; masking with
        // 0xFF maps negative bytes to 0..255 and Locale.US keeps output independent of the device
        // locale.
        return String.format(
            Locale.US,
            "MEU-%02X%02X-%02X%02X-%02X%02X",
            digest[0].toInt() and 0xFF,
            digest[1].toInt() and 0xFF,
            digest[2].toInt() and 0xFF,
            digest[3].toInt() and 0xFF,
            digest[4].toInt() and 0xFF,
            digest[5].toInt() and 0xFF,
        )
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // ushr plus the mask extracts the high nibble even for negative bytes: 0xAB is
            // sign-extended as an Int, yet yields 'a' here and 'b' on the next line.
            out.append(HEX_CHARS[(b.toInt() ushr 4) and 0x0F])
            out.append(HEX_CHARS[b.toInt() and 0x0F])
        }
        return out.toString()
    }

    fun shortHashPreview(hash: String): String {
        val trimmed = hash.trim()
        // A 64-character hash becomes 6 + "…" + 6, 13 characters; inputs of 13 or fewer are
        // returned whole since a preview would not be shorter.
        return if (trimmed.length >= 14) {
            trimmed.take(6) + "…" + trimmed.takeLast(6)
        } else {
            trimmed
        }
    }

    fun buildRegisterSigningMessage(
        challenge: String,
        accountId: String,
        credentialId: String,
    ): String {
        // Values are joined untrimmed, unlike the profile payload, so a verifier must rebuild the
        // string from identical values; the differing tags keep register and login messages
        // distinct.
        return "meu-passkey-register-v1|$challenge|$accountId|$credentialId"
    }

    fun buildLoginSigningMessage(
        challenge: String,
        credentialId: String,
    ): String {
        return "meu-passkey-login-v1|$challenge|$credentialId"
    }

    /** Signs the UTF-8 register message with [signer] (the hardware passkey). */
    fun signRegistrationChallengeBytes(
        challenge: String,
        accountId: String,
        credentialId: String,
        signer: (ByteArray) -> ByteArray,
    ): ByteArray = signer(buildRegisterSigningMessage(challenge, accountId, credentialId).toByteArray(Charsets.UTF_8))

    /** Signs the UTF-8 login message with [signer], binding the signature to challenge and credential. */
    fun signLoginChallengeBytes(
        challenge: String,
        credentialId: String,
        signer: (ByteArray) -> ByteArray,
    ): ByteArray = signer(buildLoginSigningMessage(challenge, credentialId).toByteArray(Charsets.UTF_8))

    fun base64UrlEncode(bytes: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun base64UrlDecode(encoded: String): ByteArray {
        // Surrounding whitespace is trimmed first; invalid base64url makes the JDK decoder throw
        // IllegalArgumentException, which is not caught here.
        return Base64.getUrlDecoder().decode(encoded.trim())
    }

    fun signEcdsaSha256(
        privateKey: PrivateKey,
        message: ByteArray,
    ): ByteArray {
        // The JDK returns a DER-encoded ECDSA signature; exceptions from an unsuitable key reach
        // the caller.
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(message)
        return sig.sign()
    }

    fun verifyEcdsaSha256(
        publicKeySpkiDer: ByteArray,
        message: ByteArray,
        signatureDer: ByteArray,
    ): Boolean {
        // Any failure, such as undecodable key bytes, a non-EC key or a malformed signature,
        // becomes false.
        return runCatching {
            val keyFactory = KeyFactory.getInstance("EC")
            // Parses X.509 SubjectPublicKeyInfo bytes; no length or prefix check like the
            // fingerprint's is made here.
            val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(publicKeySpkiDer))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)
            sig.update(message)
            sig.verify(signatureDer)
        }.getOrDefault(false)
    }

    /** Parses a JSON string; returns null if it is invalid or not a JSON object. */
    fun parseJsonObject(json: String): Map<String, Any?>? {
        // Returns null both when parsing throws and when the top-level value is not a Map; the
        // cast is unchecked, so keys are assumed to be strings.
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            SimpleJsonParser(json).parseValue() as? Map<String, Any?>
        }.getOrNull()
    }

    /**
     * Shared by keyAliasFor and credentialIdFromAlias; aliases made with a different prefix no
     * longer map back to ids.
     */
    const val KEY_ALIAS_PREFIX = "meu_passkey_"
    /**
     * Lowercase digits, so sha256Hex output is lowercase while the fingerprint is uppercase.
     */
    private const val HEX_CHARS = "0123456789abcdef"
}
