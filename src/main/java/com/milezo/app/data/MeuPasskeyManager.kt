/*
 * Runs hardware passkey sign-up and sign-in against a MEU server: it creates P-256 keys in Android
 * Keystore, signs server challenges with them and sends the results to the server over HTTPS JSON.
 * Registration asks for options, shows a device biometric gate, creates and signs with a new key,
 * then posts it for verification. Once the key exists, every failure path in registration deletes
 * that key again. Login picks a credential that both the server and the phone know, gates, signs
 * and verifies. Every network call goes through httpJson on the IO dispatcher. Replies are
 * unwrapped with unwrapObject, and non-2xx replies become Failure outcomes through
 * extractErrorMessage.
 */
package com.milezo.app.data

import android.app.Activity
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import com.milezo.app.core.MeuJson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.ProviderException
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only constants; all lasting state is the Keystore entries, found by the alias that
 * MeuPasskeyCrypto.keyAliasFor derives from a credential id.
 */
object MeuPasskeyManager {
    /**
     * Connect and read timeouts are set on each connection separately, so one request can take
     * longer in total than either value.
     */
    private const val CONNECT_TIMEOUT_MS = 25_000
    private const val READ_TIMEOUT_MS = 25_000
    /**
     * Provider name used for KeyStore, KeyPairGenerator and KeyFactory alike, so keys are created
     * and found in the same store.
     */
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Builds a human label sent to the server as device_label. For example, manufacturer "maker"
     * with model "Phone 5" gives "Maker Phone 5", while model "Maker Phone 5" is returned
     * unchanged.
     */
    fun deviceLabel(): String {
        val mfr = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return when {
            // Both fields blank falls back to a fixed label rather than sending an empty one.
            model.isBlank() && mfr.isBlank() -> "Android Phone"
            mfr.isBlank() -> model
            // Skips prefixing when the model already begins with the manufacturer, ignoring case,
            // so the name is not doubled.
            model.startsWith(mfr, ignoreCase = true) -> model
            else -> "${mfr.replaceFirstChar { it.uppercaseChar() }} $model"
        }
    }

    /**
     * Any Keystore load or enumeration error yields an empty list rather than an exception. The
     * order follows the Keystore's own alias enumeration, and login uses the first element as its
     * default.
     */
    fun listLocalPasskeyCredentialIds(): List<String> = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        buildList {
            ks.aliases().asSequence().forEach { alias ->
                val id = MeuPasskeyCrypto.credentialIdFromAlias(alias)
                // Aliases for which credentialIdFromAlias gives null are skipped, and so are
                // matching aliases that hold something other than a private key entry.
                if (id != null && ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry::class.java)) {
                    add(id)
                }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * A blank or all-space id returns false without opening the Keystore; any Keystore error also
     * gives false.
     */
    fun hasLocalPasskey(credentialId: String): Boolean {
        val id = credentialId.trim().ifEmpty { return false }
        return runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val alias = MeuPasskeyCrypto.keyAliasFor(id)
            // Both checks must pass: the alias must exist and it must hold a private key entry.
            ks.containsAlias(alias) && ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry::class.java)
        }.getOrDefault(false)
    }

    /**
     * Errors are swallowed and a missing alias is a no-op, so registration can call this on every
     * failure path even when key generation never got as far as creating the entry.
     */
    fun deleteLocalPasskey(credentialId: String) {
        val id = credentialId.trim().ifEmpty { return }
        runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val alias = MeuPasskeyCrypto.keyAliasFor(id)
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias)
            }
        }
    }

    /**
     * Orders steps so no key exists until the server has issued a challenge and the user has
     * passed or skipped the gate; after that, every non-success exit deletes the new key.
     */
    suspend fun registerPasskey(
        activity: Activity,
        cloudUrl: String,
        onProgress: (String) -> Unit = {},
    ): PasskeyOutcome<PasskeyAuthResult> {
        val baseUrl = normalizeBaseUrl(cloudUrl)
            ?: return PasskeyOutcome.Failure("Enter a valid https:// MEU Cloud URL in Settings.")
        val device = deviceLabel()
        // The relying-party id is derived from the normalized base URL and sent with the options
        // request.
        val rpId = MeuPasskeyCrypto.resolveRpId(baseUrl)

        onProgress("Connecting to MEU server…")
        val optionsBody = MeuJson.obj(
            "rp_id" to MeuJson.quote(rpId),
            "device_label" to MeuJson.quote(device),
            "platform" to MeuJson.quote("android_hardware"),
        )
        // httpJson blocks, so it runs on the IO dispatcher; the coroutine resumes here with the
        // parsed status and body.
        val opts = withContext(Dispatchers.IO) { httpJson("POST", "$baseUrl/auth/passkey/register/options", optionsBody, emptyMap()) }
        // A non-null networkError means no HTTP status was received at all, so it is reported
        // before the status code is checked.
        if (opts.networkError != null) return PasskeyOutcome.Failure(opts.networkError)
        if (opts.statusCode !in 200..299) {
            return PasskeyOutcome.Failure(extractErrorMessage(opts.statusCode, opts.body), opts.statusCode)
        }

        // unwrapObject accepts both a bare object and one wrapped under "data"; a body that does
        // not parse as an object fails here.
        val data = unwrapObject(MeuPasskeyCrypto.parseJsonObject(opts.body))
            ?: return PasskeyOutcome.Failure("MEU server returned an unreadable registration challenge.")
        val challengeId = data.str("challenge_id")
        val challenge = data.str("challenge")
        val accountId = data.str("account_id")
        // All three fields are needed because challenge, account_id and the new credential id go
        // into the signed registration payload.
        if (challengeId.isBlank() || challenge.isBlank() || accountId.isBlank()) {
            return PasskeyOutcome.Failure("MEU server challenge was missing required fields.")
        }

        onProgress("Verify with fingerprint, face, or phone PIN…")
        // The gate runs before key generation because its outcome decides whether the key will
        // demand user authentication.
        val gate = promptDeviceBiometric(
            activity,
            "Create MEU Hardware Passkey",
            "Confirm to lock a P-256 key inside this phone's secure hardware",
        )
        val biometricVerified: Boolean
        val bioNote: String
        // Verified creates an auth-bound key; UnavailableFallback creates a key with no auth
        // requirement and keeps the reason for the status note; Canceled returns before any key
        // exists, so nothing needs deleting.
        when (gate) {
            is BiometricGateResult.Verified -> {
                biometricVerified = true
                bioNote = "Biometric & hardware key verified"
            }
            is BiometricGateResult.UnavailableFallback -> {
                biometricVerified = false
                bioNote = gate.reason
            }
            is BiometricGateResult.Canceled -> return PasskeyOutcome.Canceled(gate.message)
        }

        onProgress("Generating hardware P-256 key in Android Keystore…")
        // A fresh credential id is made on each attempt, and the Keystore alias is derived from
        // it.
        val credentialId = MeuPasskeyCrypto.generateCredentialId()
        val hardwareKey = try {
            // Generation and signing share one block and one catch, so a failure in either one
            // removes the key.
            withContext(Dispatchers.Default) {
                // When authentication is required, the signature made just below relies on the
                // unlock from the prompt that has just passed.
                val keyResult = generateHardwarePasskey(credentialId, userAuthRequired = biometricVerified)
                val signed = MeuPasskeyCrypto.signRegistrationChallengeBytes(
                    challenge = challenge,
                    accountId = accountId,
                    credentialId = credentialId,
                ) { payload ->
                    signWithHardwarePasskey(credentialId, payload)
                }
                keyResult to signed
            }
        } catch (e: Exception) {
            // Deletion comes before the cancellation rethrow, so even a cancelled coroutine leaves
            // no orphan key behind.
            deleteLocalPasskey(credentialId)
            // Cancellation is propagated instead of being turned into a Failure, which keeps
            // structured concurrency intact.
            if (e is CancellationException) throw e
            return PasskeyOutcome.Failure(
                "Hardware Keystore signing failed: ${e.message ?: e.javaClass.simpleName}",
            )
        }

        val (keyResult, signature) = hardwareKey
        onProgress("Verifying hardware signature with MEU server…")
        // The public key is sent as base64url of its encoded SubjectPublicKeyInfo bytes, together
        // with the signature over the registration payload.
        val pubB64 = MeuPasskeyCrypto.base64UrlEncode(keyResult.publicKeySpkiDer)
        val sigB64 = MeuPasskeyCrypto.base64UrlEncode(signature)
        // The two Boolean fields are inserted as bare JSON literals via toString, not quoted as
        // strings.
        val verifyBody = MeuJson.obj(
            "platform" to MeuJson.quote("android_hardware"),
            "challenge_id" to MeuJson.quote(challengeId),
            "credential_id" to MeuJson.quote(credentialId),
            "public_key_spki_b64url" to MeuJson.quote(pubB64),
            "signature_b64url" to MeuJson.quote(sigB64),
            "device_label" to MeuJson.quote(device),
            "hardware_backed" to keyResult.hardwareBacked.toString(),
            "biometric_verified" to biometricVerified.toString(),
        )
        val ver = withContext(Dispatchers.IO) { httpJson("POST", "$baseUrl/auth/passkey/register/verify", verifyBody, emptyMap()) }
        // Any verify failure deletes the local key, so the phone never keeps a key that the server
        // did not register.
        if (ver.networkError != null) {
            deleteLocalPasskey(credentialId)
            return PasskeyOutcome.Failure(ver.networkError)
        }
        if (ver.statusCode !in 200..299) {
            deleteLocalPasskey(credentialId)
            return PasskeyOutcome.Failure(extractErrorMessage(ver.statusCode, ver.body), ver.statusCode)
        }

        // The run block deletes the key and then returns from registerPasskey itself when the
        // verify body is unreadable.
        val root = unwrapObject(MeuPasskeyCrypto.parseJsonObject(ver.body))
            ?: run {
                deleteLocalPasskey(credentialId)
                return PasskeyOutcome.Failure("MEU server returned an invalid verification response.")
            }
        // parseAuthResult falls back to the locally generated credential id when the server omits
        // one.
        val result = parseAuthResult(
            obj = root,
            fallbackCredentialId = credentialId,
            hardwareBacked = keyResult.hardwareBacked,
            strongBoxBacked = keyResult.strongBoxBacked,
            biometricVerified = biometricVerified,
            statusNote = buildHardwareStatusNote(keyResult.strongBoxBacked, biometricVerified, bioNote),
        )
        // Success requires both a session token and an account id; a 2xx reply lacking either
        // still counts as failure and removes the key.
        if (result.sessionToken.isNotBlank() && result.accountId.isNotBlank()) {
            return PasskeyOutcome.Success(result)
        }
        deleteLocalPasskey(credentialId)
        return PasskeyOutcome.Failure("Server did not issue a valid session token.")
    }

    /**
     * Chooses one credential that the server allows and this phone holds, gates, signs the
     * challenge and returns the server's session. Unlike registration, no failure deletes a key.
     */
    suspend fun loginWithPasskey(
        activity: Activity,
        cloudUrl: String,
        preferredCredentialId: String = "",
        handleHint: String = "",
        onProgress: (String) -> Unit = {},
    ): PasskeyOutcome<PasskeyAuthResult> {
        val baseUrl = normalizeBaseUrl(cloudUrl)
            ?: return PasskeyOutcome.Failure("Enter a valid https:// MEU Cloud URL in Settings.")
        val rpId = MeuPasskeyCrypto.resolveRpId(baseUrl)
        // Keystore enumeration runs on the Default dispatcher to stay off the caller's thread.
        val localCredentialIds = withContext(Dispatchers.Default) {
            listLocalPasskeyCredentialIds()
        }
        val normalizedHandle = MeuPasskeyCrypto.normalizeHandle(handleHint)
        // Preference order: the given preferred id if its key is on the phone, then the first
        // local key, then none. For example, preferred "x" not stored with local keys ["a"] gives
        // "a".
        val effectiveCredentialId = when {
            preferredCredentialId.isNotBlank() && hasLocalPasskey(preferredCredentialId) ->
                preferredCredentialId.trim()
            localCredentialIds.isNotEmpty() -> localCredentialIds.first()
            else -> ""
        }
        // Without a local key or a handle, the server has nothing to look up, so the call stops
        // before any network use.
        if (effectiveCredentialId.isBlank() && normalizedHandle.isBlank()) {
            return PasskeyOutcome.Failure(
                "No MEU hardware passkey is stored on this phone yet. Tap Create Hardware Passkey to register this device.",
            )
        }

        onProgress("Connecting to MEU server…")
        val optionsBody = mutableListOf("rp_id" to MeuJson.quote(rpId))
        // Only one selector is sent: a handle takes priority over a credential id.
        when {
            normalizedHandle.isNotBlank() ->
                optionsBody += "handle" to MeuJson.quote(normalizedHandle)
            effectiveCredentialId.isNotBlank() ->
                optionsBody += "credential_id" to MeuJson.quote(effectiveCredentialId)
        }
        val opts = withContext(Dispatchers.IO) {
            httpJson("POST", "$baseUrl/auth/passkey/login/options", MeuJson.obj(*optionsBody.toTypedArray()), emptyMap())
        }
        if (opts.networkError != null) return PasskeyOutcome.Failure(opts.networkError)
        if (opts.statusCode !in 200..299) {
            return PasskeyOutcome.Failure(extractErrorMessage(opts.statusCode, opts.body), opts.statusCode)
        }

        val optionsObj = unwrapObject(MeuPasskeyCrypto.parseJsonObject(opts.body))
            ?: return PasskeyOutcome.Failure("MEU server returned an unreadable login challenge.")
        val challengeId = optionsObj.str("challenge_id")
        val challenge = optionsObj.str("challenge")
        if (challengeId.isBlank() || challenge.isBlank()) {
            return PasskeyOutcome.Failure("MEU server login challenge was missing required fields.")
        }

        // Collects allowed ids from a top-level credential_id and from string entries of
        // allow_credentials; strList drops the non-string entries that the next loop reads.
        val serverAllowIds = buildList {
            optionsObj.str("credential_id").takeIf { it.isNotBlank() }?.let(::add)
            addAll(optionsObj.strList("allow_credentials").filter { it.isNotBlank() })
        }.toMutableList()
        // allow_credentials entries can also be objects
        val allowRaw = optionsObj["allow_credentials"] as? List<*>
        // Map entries add their "id" and "credential_id" values; duplicates may appear and do not
        // change the first-match choice below.
        allowRaw?.forEach { entry ->
            val ac = entry as? Map<String, Any?> ?: return@forEach
            val id = ac["id"]?.toString()?.takeIf { it.isNotBlank() }
            id?.let(serverAllowIds::add)
            ac["credential_id"]?.toString()?.takeIf { it.isNotBlank() }?.let(serverAllowIds::add)
        }
        val allowIds = serverAllowIds.toList()

        // With a handle but no allowed ids from the server, the account has no registered passkey
        // there, so the call fails before the prompt.
        if (normalizedHandle.isNotBlank() && allowIds.isEmpty()) {
            return PasskeyOutcome.Failure(
                "No registered passkey account found for @$normalizedHandle on this server.",
            )
        }
        // When the server lists ids, the first one with a local key wins and the local default is
        // ignored. For example, allowed ["a","b"] with only "b" on the phone gives "b".
        val chosenCredentialId = if (allowIds.isNotEmpty()) {
            allowIds.firstOrNull { hasLocalPasskey(it) }
                ?: return PasskeyOutcome.Failure(
                    "This phone doesn't hold the hardware passkey for ${if (normalizedHandle.isNotBlank()) "@$normalizedHandle" else "that account"}. Sign in on your registered phone or create a new passkey.",
                )
        } else if (effectiveCredentialId.isNotBlank() && hasLocalPasskey(effectiveCredentialId)) {
            effectiveCredentialId
        } else {
            return PasskeyOutcome.Failure("No matching local hardware passkey found in Android Keystore.")
        }

        onProgress("Confirm with fingerprint, face, or phone PIN…")
        // The prompt comes only after a usable local key is confirmed, so the user is never asked
        // to unlock for a sign-in that cannot proceed.
        val gate = promptDeviceBiometric(
            activity,
            "Sign in to MEU",
            "Unlock your phone's hardware passkey to sign in",
        )
        val biometricVerified: Boolean
        val bioNote: String
        when (gate) {
            is BiometricGateResult.Verified -> {
                biometricVerified = true
                bioNote = "Biometric & hardware key verified"
            }
            is BiometricGateResult.UnavailableFallback -> {
                biometricVerified = false
                bioNote = gate.reason
            }
            is BiometricGateResult.Canceled -> return PasskeyOutcome.Canceled(gate.message)
        }

        onProgress("Signing cryptographic challenge…")
        val signature = try {
            withContext(Dispatchers.Default) {
                // The crypto helper builds the login payload from the challenge and the credential
                // id and hands it to the Keystore signer; any Keystore error becomes a Failure.
                MeuPasskeyCrypto.signLoginChallengeBytes(challenge, chosenCredentialId) { payload ->
                    signWithHardwarePasskey(chosenCredentialId, payload)
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return PasskeyOutcome.Failure(
                "Could not sign with phone passkey: ${e.message ?: e.javaClass.simpleName}",
            )
        }

        onProgress("Verifying passkey with MEU server…")
        val verifyBody = MeuJson.obj(
            "platform" to MeuJson.quote("android_hardware"),
            "challenge_id" to MeuJson.quote(challengeId),
            "credential_id" to MeuJson.quote(chosenCredentialId),
            "signature_b64url" to MeuJson.quote(MeuPasskeyCrypto.base64UrlEncode(signature)),
            "biometric_verified" to biometricVerified.toString(),
        )
        val ver = withContext(Dispatchers.IO) {
            httpJson("POST", "$baseUrl/auth/passkey/login/verify", verifyBody, emptyMap())
        }
        if (ver.networkError != null) return PasskeyOutcome.Failure(ver.networkError)
        if (ver.statusCode !in 200..299) {
            return PasskeyOutcome.Failure(extractErrorMessage(ver.statusCode, ver.body), ver.statusCode)
        }

        val root = unwrapObject(MeuPasskeyCrypto.parseJsonObject(ver.body))
            ?: return PasskeyOutcome.Failure("MEU server returned an invalid login verification payload.")
        // hardwareBacked is reported as true for login, while StrongBox status is read back from
        // the stored key's KeyInfo.
        val result = parseAuthResult(
            obj = root,
            fallbackCredentialId = chosenCredentialId,
            hardwareBacked = true,
            strongBoxBacked = isKeyStrongBoxBacked(chosenCredentialId),
            biometricVerified = biometricVerified,
            statusNote = buildHardwareStatusNote(
                isKeyStrongBoxBacked(chosenCredentialId),
                biometricVerified,
                bioNote,
            ),
        )
        if (result.sessionToken.isNotBlank() && result.accountId.isNotBlank()) {
            return PasskeyOutcome.Success(result)
        }
        // A 2xx reply without a token or account id is reported as failure, but the local key is
        // kept.
        return PasskeyOutcome.Failure("Server rejected session restoration.")
    }

    /**
     * Checks a stored bearer token against /me. A blank token fails with code 401 without a
     * request, and the supplied token is reused when the reply carries none.
     */
    suspend fun fetchMe(cloudUrl: String, sessionToken: String): PasskeyOutcome<PasskeyAuthResult> {
        val baseUrl = normalizeBaseUrl(cloudUrl)
            ?: return PasskeyOutcome.Failure("Invalid MEU Cloud URL.")
        if (sessionToken.isBlank()) {
            return PasskeyOutcome.Failure("No active session token.", 401)
        }
        val res = withContext(Dispatchers.IO) {
            httpJson("GET", "$baseUrl/me", null, mapOf("Authorization" to "Bearer $sessionToken"))
        }
        if (res.networkError != null) return PasskeyOutcome.Failure(res.networkError)
        if (res.statusCode !in 200..299) {
            return PasskeyOutcome.Failure(extractErrorMessage(res.statusCode, res.body), res.statusCode)
        }
        val root = unwrapObject(MeuPasskeyCrypto.parseJsonObject(res.body))
            ?: return PasskeyOutcome.Failure("Invalid account payload from MEU server.")
        // The status fields are fixed values here, since no prompt or signing happens in this
        // call; StrongBox is looked up for the credential id the server returns, and a blank id
        // gives false.
        val result = parseAuthResult(
            obj = root,
            fallbackCredentialId = root.str("credential_id"),
            hardwareBacked = true,
            strongBoxBacked = isKeyStrongBoxBacked(root.str("credential_id")),
            biometricVerified = true,
            statusNote = "Session verified with MEU server",
            fallbackSessionToken = sessionToken,
        )
        return PasskeyOutcome.Success(result)
    }

    /**
     * Rejects a badly formatted handle locally with no network call; otherwise asks the server and
     * folds its flags into one available answer.
     */
    suspend fun checkHandleAvailable(
        cloudUrl: String,
        rawHandle: String,
        sessionToken: String = "",
    ): HandleAvailabilityResult {
        val handle = MeuPasskeyCrypto.normalizeHandle(rawHandle)
        if (!MeuPasskeyCrypto.isValidHandleFormat(handle)) {
            return HandleAvailabilityResult(
                handle = handle,
                available = false,
                reason = "Use 3–32 lowercase letters, numbers, '.', '_' or '-', starting and ending with a letter or number.",
            )
        }
        val baseUrl = normalizeBaseUrl(cloudUrl)
            ?: return HandleAvailabilityResult(handle, false, networkError = "Invalid MEU Cloud URL.")
        // URLEncoder uses form encoding, which turns spaces into '+'; they are replaced with %20
        // for the query string.
        val encoded = URLEncoder.encode(handle, "UTF-8").replace("+", "%20")
        // The token is optional; it is sent only when non-blank, so the server can recognize the
        // caller's own handle.
        val headers = if (sessionToken.isNotBlank()) {
            mapOf("Authorization" to "Bearer $sessionToken")
        } else emptyMap()
        val res = withContext(Dispatchers.IO) {
            httpJson("GET", "$baseUrl/profiles/handle-available?handle=$encoded", null, headers)
        }
        if (res.networkError != null) {
            return HandleAvailabilityResult(handle, false, networkError = res.networkError)
        }
        if (res.statusCode !in 200..299) {
            return HandleAvailabilityResult(handle, false, extractErrorMessage(res.statusCode, res.body))
        }
        val root = unwrapObject(MeuPasskeyCrypto.parseJsonObject(res.body))
        // Missing flags default to valid true, available false and owned_by_self false. For
        // example, {"available":false,"owned_by_self":true} counts as available, because the
        // handle already belongs to the caller.
        val valid = root?.bool("valid") ?: true
        val available = root?.bool("available") ?: false
        val ownedBySelf = root?.bool("owned_by_self") ?: false
        // The reason text is taken from "reason", then "message"; when both are blank, a local
        // message is chosen below.
        val message = root?.str("reason").orEmpty().ifBlank { root?.str("message").orEmpty() }
        val isAvailable = valid && (available || ownedBySelf)
        return HandleAvailabilityResult(
            handle = handle,
            available = isAvailable,
            reason = if (isAvailable) "" else message.ifBlank {
                if (!valid) "Handle format was rejected by the server." else "@$handle is already taken."
            },
        )
    }

    /**
     * Saves the compulsory profile and accepts it only when the server echoes the same hash that
     * was computed locally and does not deny saving.
     */
    suspend fun saveProfileToServer(
        cloudUrl: String,
        sessionToken: String,
        accountId: String,
        credentialId: String,
        fullName: String,
        handle: String,
        role: String,
        city: String,
        bio: String,
        voiceStyle: String = "warm",
        lookingFor: String = "",
        offering: String = "",
        modules: List<String> = emptyList(),
        company: String = "",
    ): PasskeyOutcome<ProfileSyncResult> {
        // Local validation runs first, so incomplete input is refused without a token check or a
        // request.
        val validation = MeuPasskeyCrypto.validateCompulsoryProfile(fullName, handle, role, city, bio)
        if (!validation.isValid) {
            return PasskeyOutcome.Failure(validation.firstError ?: "Please complete all required profile fields.")
        }
        if (sessionToken.isBlank()) {
            return PasskeyOutcome.Failure("Sign in with your passkey before saving your profile.", 401)
        }
        val baseUrl = normalizeBaseUrl(cloudUrl)
            ?: return PasskeyOutcome.Failure("Invalid MEU Cloud URL.")
        val normalizedHandle = MeuPasskeyCrypto.normalizeHandle(handle)
        // The hash covers the account, the credential, the trimmed-or-raw name, the normalized
        // handle, the role, the city and the bio as passed; company, tags and modules are not part
        // of it.
        val serverHash = MeuPasskeyCrypto.computeProfileHash(
            accountId = accountId,
            credentialId = credentialId,
            fullName = fullName,
            handle = normalizedHandle,
            role = role,
            city = city,
            bio = bio,
        )
        val profileJson = MeuJson.obj(
            "full_name" to MeuJson.quote(fullName.trim()),
            "handle" to MeuJson.quote(normalizedHandle),
            "role" to MeuJson.quote(role.trim()),
            "company" to MeuJson.quote(company.trim()),
            "city" to MeuJson.quote(city.trim()),
            "bio" to MeuJson.quote(bio.trim()),
            "voice_style" to MeuJson.quote(voiceStyle.trim().ifBlank { "warm" }),
            "looking_for" to MeuJson.stringArray(splitTags(lookingFor)),
            "offering" to MeuJson.stringArray(splitTags(offering)),
            "modules" to MeuJson.stringArray(modules),
            "client_profile_hash" to MeuJson.quote(serverHash),
        )
        val res = withContext(Dispatchers.IO) {
            httpJson(
                method = "POST",
                url = "$baseUrl/profiles/compulsory",
                body = profileJson,
                headers = mapOf("Authorization" to "Bearer $sessionToken"),
            )
        }
        if (res.networkError != null) return PasskeyOutcome.Failure(res.networkError)
        if (res.statusCode !in 200..299) {
            return PasskeyOutcome.Failure(extractErrorMessage(res.statusCode, res.body), res.statusCode)
        }
        val root = unwrapObject(MeuPasskeyCrypto.parseJsonObject(res.body))
            ?: return PasskeyOutcome.Failure("MEU server returned an invalid profile confirmation.")
        // The server hash may sit at top level or inside the nested profile object.
        val verifiedHash = root.str("profile_hash").ifBlank {
            root.obj("profile")?.str("profile_hash").orEmpty()
        }
        if (verifiedHash.isBlank()) {
            return PasskeyOutcome.Failure("MEU server did not return a verified profile hash.")
        }
        // The comparison ignores case, so hex hashes in upper and lower case match.
        if (!verifiedHash.equals(serverHash, ignoreCase = true)) {
            return PasskeyOutcome.Failure("Profile hash verification mismatch between device and server.")
        }
        // "saved" takes precedence over "verified", and true is assumed when both are absent. For
        // example, saved false with verified true gives false.
        val serverVerified = root.bool("saved") ?: root.bool("verified") ?: true
        if (!serverVerified) {
            return PasskeyOutcome.Failure("MEU server did not confirm profile verification.")
        }
        val cardUrl = root.str("card_url")
        // Fields missing from the server's profile object fall back to the values just submitted,
        // with the hash taken from the verified server hash.
        val profile = parseServerProfile(
            raw = root.obj("profile"),
            fallbackAccountId = accountId,
            fallbackCredentialId = credentialId,
            fallbackName = fullName.trim(),
            fallbackHandle = normalizedHandle,
            fallbackRole = role.trim(),
            fallbackCompany = company.trim(),
            fallbackCity = city.trim(),
            fallbackBio = bio.trim(),
            fallbackVoiceStyle = voiceStyle,
            fallbackLookingFor = lookingFor.trim(),
            fallbackOffering = offering.trim(),
            fallbackModules = modules,
            fallbackProfileHash = verifiedHash,
            fallbackCardUrl = cardUrl,
            fallbackVerified = serverVerified,
        )
        return PasskeyOutcome.Success(
            ProfileSyncResult(
                profile = profile,
                profileHash = verifiedHash,
                verified = serverVerified,
                cardUrl = cardUrl,
            ),
        )
    }

    /**
     * Returns false for an invalid URL, true with no request when there is no token, and otherwise
     * true only for a 2xx logout reply.
     */
    suspend fun logout(cloudUrl: String, sessionToken: String): Boolean {
        val baseUrl = normalizeBaseUrl(cloudUrl) ?: return false
        if (sessionToken.isBlank()) return true
        val res = withContext(Dispatchers.IO) {
            httpJson("POST", "$baseUrl/auth/logout", null, mapOf("Authorization" to "Bearer $sessionToken"))
        }
        return res.networkError == null && res.statusCode in 200..299
    }

    // ── Android Keystore hardware P-256 helpers ──────────────────────

    internal data class HardwareKeyGenResult(
        val publicKeySpkiDer: ByteArray,
        val strongBoxBacked: Boolean,
        val hardwareBacked: Boolean,
    )

    /**
     * Tries StrongBox first and retries without it on any of the three listed exceptions;
     * strongBox becomes true only when the first attempt succeeds. Errors from the retry propagate
     * to the caller, and hardwareBacked is always reported as true.
     */
    internal fun generateHardwarePasskey(credentialId: String, userAuthRequired: Boolean = true): HardwareKeyGenResult {
        val alias = MeuPasskeyCrypto.keyAliasFor(credentialId)
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        var strongBox = false
        var kp: KeyPair
        try {
            // Each attempt calls initialize again with a new spec for the same alias before
            // generating the key pair.
            gen.initialize(buildHardwareSpec(alias, preferStrongBox = true, userAuthRequired))
            kp = gen.generateKeyPair()
            strongBox = true
        } catch (_: StrongBoxUnavailableException) {
            gen.initialize(buildHardwareSpec(alias, preferStrongBox = false, userAuthRequired))
            kp = gen.generateKeyPair()
        } catch (_: ProviderException) {
            gen.initialize(buildHardwareSpec(alias, preferStrongBox = false, userAuthRequired))
            kp = gen.generateKeyPair()
        } catch (_: InvalidAlgorithmParameterException) {
            gen.initialize(buildHardwareSpec(alias, preferStrongBox = false, userAuthRequired))
            kp = gen.generateKeyPair()
        }
        /**
         * An EC public key's encoded form is X.509 SubjectPublicKeyInfo; a null or empty encoding
         * is thrown as an error, which registration catches.
         */
        val spki = kp.public.encoded?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("AndroidKeyStore returned empty public key.")
        return HardwareKeyGenResult(spki, strongBoxBacked = strongBox, hardwareBacked = true)
    }

    /**
     * Builds a signing-only spec on the secp256r1 curve with SHA-256, optionally requesting
     * StrongBox.
     */
    private fun buildHardwareSpec(
        alias: String,
        preferStrongBox: Boolean,
        userAuthRequired: Boolean,
    ): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply { if (preferStrongBox) setIsStrongBoxBacked(true) }
            // A key made after a passed prompt signs only within 30 s of the user's unlock.
            .apply {
                // Without authentication required, the key can sign with no user unlock at all.
                if (!userAuthRequired) return@apply
                setUserAuthenticationRequired(true)
                // On API 30 and later, both strong biometrics and the device credential satisfy
                // the requirement; older releases use the deprecated duration setter instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(30, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                } else {
                    @Suppress("DEPRECATION") setUserAuthenticationValidityDurationSeconds(30)
                }
            }
            .build()

    /**
     * Loads the Keystore on each call; a missing entry or a non-private entry throws
     * IllegalStateException, which both callers catch around their signing blocks.
     */
    internal fun signWithHardwarePasskey(credentialId: String, payloadBytes: ByteArray): ByteArray {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(MeuPasskeyCrypto.keyAliasFor(credentialId), null)
            as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("Local hardware passkey not found in Android Keystore.")
        return MeuPasskeyCrypto.signEcdsaSha256(entry.privateKey, payloadBytes)
    }

    /**
     * Any error gives false; the return inside runCatching leaves the whole function, since
     * runCatching is inline.
     */
    private fun isKeyStrongBoxBacked(credentialId: String): Boolean = runCatching {
        if (credentialId.isBlank()) return false
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(MeuPasskeyCrypto.keyAliasFor(credentialId), null) as? KeyStore.PrivateKeyEntry
            ?: return false
        val keyInfo = KeyFactory.getInstance(entry.privateKey.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(entry.privateKey, KeyInfo::class.java)
        // securityLevel is read only on API 31 and later because of the short-circuit; on older
        // releases the result is false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
    }.getOrDefault(false)

    /**
     * Checked in order, so StrongBox with biometrics wins first. Example: StrongBox false,
     * biometrics false and a blank bioNote give the plain Keystore message.
     */
    private fun buildHardwareStatusNote(
        strongBoxBacked: Boolean,
        biometricVerified: Boolean,
        bioNote: String,
    ): String = when {
        strongBoxBacked && biometricVerified -> "StrongBox hardware passkey verified with biometrics"
        biometricVerified -> "Android Keystore TEE passkey verified with biometrics"
        strongBoxBacked -> "StrongBox hardware passkey verified ($bioNote)"
        else -> bioNote.ifBlank { "Android Keystore hardware passkey verified" }
    }

    // ── Biometric gate ───────────────────────────────────────────────

    internal sealed class BiometricGateResult {
        data class Canceled(val message: String) : BiometricGateResult()
        data class UnavailableFallback(val reason: String) : BiometricGateResult()
        data object Verified : BiometricGateResult()
    }

    /**
     * Switches to the Main dispatcher to run the prompt, then resumes the caller on its own
     * dispatcher with the result.
     */
    private suspend fun promptDeviceBiometric(
        activity: Activity,
        title: String,
        subtitle: String,
    ): BiometricGateResult = withContext(Dispatchers.Main) {
        promptDeviceBiometricGate(activity, title, subtitle)
    }

    // ── HTTP/JSON ────────────────────────────────────────────────────

    data class HttpResponse(
        val statusCode: Int,
        val body: String,
        val networkError: String? = null,
    )

    /**
     * Blocking call that never throws for I/O failures: a timeout and any other exception both
     * return status 0 with an empty body and a networkError message. Callers run it on the IO
     * dispatcher.
     */
    internal fun httpJson(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String>,
    ): HttpResponse {
        var conn: HttpURLConnection? = null
        return try {
            // The Content-Type header and doOutput are set only when there is a body, which is the
            // case for POST here; GET calls pass null.
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // Caller headers are applied last, so one with the same name as a default replaces
                // it.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            if (body != null) {
                // The body is written in UTF-8 before responseCode is read, since reading the code
                // completes the request.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // An unreadable response body is treated as empty rather than as a network failure
            val text = runCatching {
                // Non-2xx bodies come from the error stream, which may be null, giving an empty
                // body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.let { s ->
                    BufferedReader(InputStreamReader(s, Charsets.UTF_8)).readText()
                }.orEmpty()
            }.getOrDefault("")
            conn.disconnect()
            HttpResponse(statusCode = code, body = text)
        } catch (_: SocketTimeoutException) {
            conn?.disconnect()
            HttpResponse(0, "", "MEU server is waking up and timed out — tap again to retry.")
        } catch (e: Exception) {
            conn?.disconnect()
            HttpResponse(0, "", "Could not reach MEU server: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun normalizeBaseUrl(rawUrl: String): String? {
        val clean = rawUrl.trim().trimEnd('/')
        return if (clean.startsWith("https://", ignoreCase = true)) clean else null
    }

    /**
     * Uses the first non-blank string among "error", "message" and "detail"; a non-string value
     * under these keys is skipped. Otherwise it uses the raw body, capped at 180 characters,
     * unless the body starts with '<'. Last comes a generic message with the status code.
     */
    private fun extractErrorMessage(statusCode: Int, body: String): String {
        val obj = MeuPasskeyCrypto.parseJsonObject(body)
        obj?.let {
            sequenceOf("error", "message", "detail")
                .map { key -> it.str(key) }
                .firstOrNull(String::isNotBlank)
                ?.let { return it }
        }
        val trimmed = body.trim()
        if (trimmed.isNotBlank() && !trimmed.startsWith("<")) return trimmed.take(180)
        return "MEU server returned HTTP $statusCode."
    }

    /**
     * Unwraps "data" only when the root lacks all four marker keys. For example, {"data":{...}}
     * gives the inner map, while {"challenge_id":..., "data":{...}} stays at the root.
     */
    private fun unwrapObject(root: Map<String, Any?>?): Map<String, Any?>? {
        root ?: return null
        return (root["data"] as? Map<String, Any?>)
            ?.takeIf { !root.containsKey("session_token") && !root.containsKey("challenge_id") &&
                !root.containsKey("profile_hash") && !root.containsKey("available") }
            ?: root
    }

    /**
     * profileComplete uses an explicit Boolean when one is present; otherwise it validates the
     * nested profile's compulsory fields; with no profile at all it is false.
     */
    private fun parseAuthResult(
        obj: Map<String, Any?>,
        fallbackCredentialId: String,
        hardwareBacked: Boolean,
        strongBoxBacked: Boolean,
        biometricVerified: Boolean,
        statusNote: String,
        fallbackSessionToken: String = "",
    ): PasskeyAuthResult = PasskeyAuthResult(
        sessionToken = obj.str("session_token").ifBlank { fallbackSessionToken },
        accountId = obj.str("account_id"),
        credentialId = obj.str("credential_id").ifBlank { fallbackCredentialId },
        passkeyFingerprint = obj.str("passkey_fingerprint"),
        profileComplete = obj.bool("profile_complete")
            ?: obj.obj("profile")?.let {
                parseServerProfile(
                    it,
                    fallbackAccountId = obj.str("account_id"),
                    fallbackCredentialId = obj.str("credential_id").ifBlank { fallbackCredentialId },
                    fallbackProfileHash = obj.str("profile_hash"),
                )
            }?.let { MeuPasskeyCrypto.validateCompulsoryProfile(it.fullName, it.handle, it.role, it.city, it.bio).isValid }
            ?: false,
        profile = obj.obj("profile")?.let {
            parseServerProfile(
                it,
                fallbackAccountId = obj.str("account_id"),
                fallbackCredentialId = obj.str("credential_id").ifBlank { fallbackCredentialId },
                fallbackProfileHash = obj.str("profile_hash"),
            )
        },
        hardwareBacked = hardwareBacked,
        strongBoxBacked = strongBoxBacked,
        biometricVerified = biometricVerified,
        statusNote = statusNote,
    )

    /**
     * With no raw object, every field comes from the fallbacks as given; otherwise each blank
     * server field falls back, the name tries "full_name" then "name", and only this branch
     * normalizes the handle.
     */
    private fun parseServerProfile(
        raw: Map<String, Any?>?,
        fallbackAccountId: String = "",
        fallbackCredentialId: String = "",
        fallbackName: String = "",
        fallbackHandle: String = "",
        fallbackRole: String = "",
        fallbackCompany: String = "",
        fallbackCity: String = "",
        fallbackBio: String = "",
        fallbackVoiceStyle: String = "warm",
        fallbackLookingFor: String = "",
        fallbackOffering: String = "",
        fallbackModules: List<String> = emptyList(),
        fallbackProfileHash: String = "",
        fallbackCardUrl: String = "",
        fallbackVerified: Boolean = false,
    ): ServerProfilePayload {
        if (raw == null) {
            return ServerProfilePayload(
                accountId = fallbackAccountId,
                credentialId = fallbackCredentialId,
                fullName = fallbackName,
                handle = fallbackHandle,
                role = fallbackRole,
                company = fallbackCompany,
                city = fallbackCity,
                bio = fallbackBio,
                voiceStyle = fallbackVoiceStyle,
                lookingFor = fallbackLookingFor,
                offering = fallbackOffering,
                modules = fallbackModules,
                profileHash = fallbackProfileHash,
                cardUrl = fallbackCardUrl,
                verified = fallbackVerified,
            )
        }
        return ServerProfilePayload(
            accountId = raw.str("account_id").ifBlank { fallbackAccountId },
            credentialId = raw.str("credential_id").ifBlank { fallbackCredentialId },
            fullName = raw.str("full_name").ifBlank { raw.str("name").ifBlank { fallbackName } },
            handle = MeuPasskeyCrypto.normalizeHandle(raw.str("handle").ifBlank { fallbackHandle }),
            role = raw.str("role").ifBlank { fallbackRole },
            company = raw.str("company").ifBlank { fallbackCompany },
            city = raw.str("city").ifBlank { fallbackCity },
            bio = raw.str("bio").ifBlank { fallbackBio },
            voiceStyle = raw.str("voice_style").ifBlank { fallbackVoiceStyle },
            lookingFor = raw.tagsString("looking_for").ifBlank { fallbackLookingFor },
            offering = raw.tagsString("offering").ifBlank { fallbackOffering },
            modules = raw.strList("modules").ifEmpty { fallbackModules },
            profileHash = raw.str("profile_hash").ifBlank { fallbackProfileHash },
            cardUrl = raw.str("card_url").ifBlank { fallbackCardUrl },
            verified = raw.bool("verified") ?: fallbackVerified,
        )
    }

    /**
     * Non-string values read as empty, and strings are trimmed, so blank checks throughout treat
     * spaces as missing.
     */
    private fun Map<String, Any?>.str(key: String): String = (this[key] as? String)?.trim().orEmpty()
    /**
     * Only real JSON Booleans count; a string such as "true" gives null, so callers fall through
     * to their defaults.
     */
    private fun Map<String, Any?>.bool(key: String): Boolean? = this[key] as? Boolean
    private fun Map<String, Any?>.obj(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>
    /**
     * Non-string and blank entries are dropped, and a missing key or non-list value gives an empty
     * list.
     */
    private fun Map<String, Any?>.strList(key: String): List<String> =
        (this[key] as? List<*>)?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) } ?: emptyList()

    /**
     * Accepts either a string or a list. For example, ["a"," b ",""] becomes "a, b"; any other
     * type gives an empty string.
     */
    private fun Map<String, Any?>.tagsString(key: String): String = when (val v = this[key]) {
        is String -> v.trim()
        is List<*> -> v.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }.joinToString(", ")
        else -> ""
    }
}
