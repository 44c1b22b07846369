/*
 * Runs the core's request handlers in plain Kotlin, so that no native code is needed. Each method
 * takes a JSON request string, reads string fields with jsonField, and answers with a MeuJson
 * envelope. The envelope holds "ok" and either "data" or an "error" with an "error_code". Secret
 * scanning and pairing-URI checks produce real results. Card minting always returns an error, card
 * verification does only its size and prefix checks before returning one, and ranking returns an
 * empty list. The only shared state is the compiled secret regex in the companion object.
 */
package com.milezo.app.core

/**
 * Fallback implementation used when the native library is not loaded. It
 * degrades safely: signing and verification report the native library as
 * unavailable, while `containsSecret` and pairing URI validation run locally.
 */
class FallbackMeuCore : NativeMeuCore {

    override fun isNativeLoaded(): Boolean = false

    override fun containsSecret(requestJson: String): String {
        // A missing "text" field is scanned as an empty string, and no alternative in the regex
        // matches that.
        val text = jsonField(requestJson, "text").orEmpty()
        val hit = matchesSecretPattern(text)
        val recommendation = if (hit) {
            "Secret-like data detected; move to biometric-isolated secret.db and exclude from AI indexing or cloud sync (BREAK-01 / NT3)."
        } else {
            "No secret patterns detected."
        }
        // Booleans and numbers go into MeuJson.obj as bare text, while human-readable strings are
        // wrapped with MeuJson.quote.
        return MeuJson.obj(
            "ok" to "true",
            "data" to MeuJson.obj(
                "contains_secret" to hit.toString(),
                "recommendation" to MeuJson.quote(recommendation),
            ),
        )
    }

    override fun validatePairingQr(requestJson: String): String {
        val qrUri = jsonField(requestJson, "qr_uri")?.trim().orEmpty()
        // A missing scanner_context defaults to "general", so a meu-link URI is then blocked by
        // the next check.
        val scannerContext = jsonField(requestJson, "scanner_context") ?: "general"
        val lower = qrUri.lowercase()
        if (lower.startsWith("meu-link://") && scannerContext != "linked_devices_only") {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("pairing hijack blocked: meu-link:// URIs are only accepted in Linked Devices"),
                "error_code" to MeuJson.quote("PAIRING_HIJACK_BLOCKED"),
            )
        }
        if (!qrUri.startsWith("meu-link://pair?")) {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("pairing URI invalid or expired: wrong scheme"),
                "error_code" to MeuJson.quote("INVALID_PAIRING_URI"),
            )
        }
        // Parameters without a key or '=' are skipped.
        val params = qrUri.removePrefix("meu-link://pair?").split('&').mapNotNull { pair ->
            val idx = pair.indexOf('=')
            // Only the first '=' splits a pair, so a value may itself contain '='. If a key
            // repeats, toMap keeps the last value.
            if (idx <= 0) null else pair.substring(0, idx) to pair.substring(idx + 1)
        }.toMap()
        val version = params["v"].orEmpty()
        val sessionId = params["sid"].orEmpty()
        val ephPub = params["epk"].orEmpty()
        val fingerprint = params["fp"].orEmpty()
        // An exp that is missing or not numeric becomes 0 and fails the positivity check below.
        val expiresAt = params["exp"]?.toLongOrNull() ?: 0L
        val label = params["lbl"].orEmpty()
        // For example, "v=1&sid=a&epk=<64 chars>&fp=f&exp=5" passes. The lbl parameter is optional
        // and may be empty, and epk is checked only for length, not for hex content.
        if (version != "1" || sessionId.isEmpty() || ephPub.length != 64 || fingerprint.isEmpty() || expiresAt <= 0) {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("pairing URI invalid or expired: missing required fields"),
                "error_code" to MeuJson.quote("INVALID_PAIRING_URI"),
            )
        }
        return MeuJson.obj(
            "ok" to "true",
            "data" to MeuJson.obj(
                "version" to "1",
                "session_id" to MeuJson.quote(sessionId),
                "ephemeral_pub_hex" to MeuJson.quote(ephPub),
                "fingerprint" to MeuJson.quote(fingerprint),
                "expires_at_unix" to expiresAt.toString(),
                "device_label" to MeuJson.quote(label),
            ),
        )
    }

    /**
     * No signing exists here, so this always returns NATIVE_LIBRARY_UNAVAILABLE whatever the
     * request holds.
     */
    override fun mintOfflineCardQr(requestJson: String): String {
        return MeuJson.obj(
            "ok" to "false",
            "error" to MeuJson.quote("Native libmeu_ffi.so not loaded; use native JNI library or POST /api/v1/cards/qr to sign Ed25519 offline cards."),
            "error_code" to MeuJson.quote("NATIVE_LIBRARY_UNAVAILABLE"),
        )
    }

    override fun verifyOfflineCardQr(requestJson: String): String {
        val qrUri = jsonField(requestJson, "qr_uri")?.trim().orEmpty()
        val lower = qrUri.lowercase()
        // Unlike validatePairingQr, this has no context exception, so any meu-link URI is refused
        // here.
        if (lower.startsWith("meu-link://")) {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("pairing hijack blocked: meu-link:// URIs are only accepted in Linked Devices"),
                "error_code" to MeuJson.quote("PAIRING_HIJACK_BLOCKED"),
            )
        }
        // Kotlin's toByteArray defaults to UTF-8, so multi-byte characters count more than once
        // toward the 400-byte limit.
        val len = qrUri.toByteArray().size
        if (len > 400) {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("offline card exceeds 400 byte QR scannability limit (got $len bytes)"),
                "error_code" to MeuJson.quote("OFFLINE_CARD_TOO_LARGE"),
            )
        }
        if (!qrUri.startsWith("meu-card://1/") || qrUri.length <= 13) {
            return MeuJson.obj(
                "ok" to "false",
                "error" to MeuJson.quote("invalid offline card payload: missing meu-card://1/ prefix"),
                "error_code" to MeuJson.quote("INVALID_CARD_PAYLOAD"),
            )
        }
        // Even a well-formed card ends here with an error, because no signature check is made.
        return MeuJson.obj(
            "ok" to "false",
            "error" to MeuJson.quote("Native libmeu_ffi.so required for Ed25519 signature verification."),
            "error_code" to MeuJson.quote("NATIVE_LIBRARY_UNAVAILABLE"),
        )
    }

    /**
     * "[]" is passed as raw JSON, so candidates is an empty array and count is the number 0.
     */
    override fun rankQuake(requestJson: String): String =
        MeuJson.obj(
            "ok" to "true",
            "data" to MeuJson.obj("candidates" to "[]", "count" to "0"),
        )

    companion object {
        // The alternatives are joined with '|' into one pattern. The inline (?i) takes effect from
        // its own position, so case-insensitive matching applies only to the final keyword
        // alternative. The digit alternative matches runs of 13 to 16 digits that may be separated
        // by spaces or hyphens.
        private val secretRegex = Regex(
            listOf(
                "sk-[A-Za-z0-9_-]{16,}",
                "xox[bpoa]-[A-Za-z0-9-]{10,}",
                "ghp_[A-Za-z0-9]{20,}",
                "AKIA[0-9A-Z]{16}",
                "eyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}",
                "-----BEGIN\\s+(?:RSA\\s+|EC\\s+|OPENSSH\\s+)?PRIVATE\\s+KEY-----",
                "\\b(?:\\d[ -]*?){13,16}\\b",
                "(?i)\\b(?:password|passwd|api_key|secret_key|seed\\s+phrase)\\s*[:=]\\s*\\S+",
            ).joinToString("|"),
        )

        // containsMatchIn finds a match anywhere in the text, so the text is flagged if any
        // alternative matches any substring.
        fun matchesSecretPattern(text: String): Boolean = secretRegex.containsMatchIn(text)

        // Minimal string-field extractor: returns null when the field is missing or its value is not a string.
        private fun jsonField(json: String, field: String): String? {
            // The needle is found at its first occurrence anywhere in the raw text, including
            // nested objects or string values, because the search does not know the JSON
            // structure.
            val needle = "\"$field\""
            val start = json.indexOf(needle).takeIf { it >= 0 } ?: return null
            var i = json.indexOf(':', start + needle.length).takeIf { it >= 0 } ?: return null
            i++
            while (i < json.length && json[i].isWhitespace()) i++
            if (i >= json.length || json[i] != '"') return null
            i++
            val sb = StringBuilder()
            while (i < json.length) {
                val ch = json[i]
                // A backslash that is the last character falls through as a literal character, and
                // the loop then ends without a closing quote.
                if (ch == '\\' && i + 1 < json.length) {
                    when (val n = json[i + 1]) {
                        '"', '\\', '/' -> sb.append(n)
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'u' -> {
                            if (i + 5 < json.length) {
                                val code = json.substring(i + 2, i + 6).toIntOrNull(16)
                                if (code != null) {
                                    sb.append(code.toChar())
                                    i += 6
                                    continue
                                }
                            }
                        }
                        else -> sb.append(n)
                    }
                    i += 2
                    continue
                }
                // Only an unescaped quote ends the value. If no closing quote is found, the loop
                // ends and the method returns null.
                if (ch == '"') return sb.toString()
                sb.append(ch)
                i++
            }
            return null
        }
    }
}
