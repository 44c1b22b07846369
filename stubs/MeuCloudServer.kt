// STAND-IN (test scope): a small replacement for the MEU cloud, which can't be had here.
// An HTTPS server on 127.0.0.1 with a self-signed certificate (made once by the JDK's keytool and
// kept in the temp dir) that serves the paths MeuPasskeyManager and MeuAssistantEngine call:
// challenges, ECDSA P-256 signature checks over the messages MeuPasskeyCrypto signs, bearer
// sessions, /me, handles, the compulsory profile with its SHA-256 hash, logout, /health, and a
// plain reply on /api/v1/chat. State is in memory. Signature checks, fingerprints, profile and handle
// rules and JSON reading use the helpers MeuPasskeyCrypto already has for them.
// Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.milezo.app.stubs.MeuCloudServerKt [-Dexec.args=8443]
package com.milezo.app.stubs

import com.milezo.app.core.MeuJson
import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.data.MeuPasskeyCrypto.isValidHandleFormat
import com.milezo.app.data.MeuPasskeyCrypto.normalizeHandle
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * main serves on the port given as its first argument, or on 8443 when there is none or it isn't a
 * number, then joins its own thread, because the server's threads are daemons and would otherwise
 * die with the process. Each request body is parsed as a JSON object (an empty map if it isn't
 * one) and routed while holding the server's lock, so only one request at a time touches the
 * in-memory maps, and any exception becomes a 400. A challenge is removed by the first verify call
 * that names it, whether that call succeeds or not, and expires after 300,000 ms (five minutes).
 */
fun main(args: Array<String>) {
    val server = MeuCloudServer(args.firstOrNull()?.toIntOrNull() ?: 8443)
    println("MEU cloud stand-in listening at ${server.url}")
    println("Self-signed certificate (PKCS12, password ${MeuCloudServer.STORE_PASSWORD}): ${MeuCloudServer.keystoreFile}")
    Thread.currentThread().join()
}

class MeuCloudServer(port: Int = 0) : AutoCloseable {
    private class Account(val id: String) {
        val credentials = LinkedHashMap<String, ByteArray>()
        var fingerprint = ""
        var profile = LinkedHashMap<String, Any?>()
        var profileHash = ""
    }

    private class Challenge(val kind: String, val value: String, val accountId: String, val allowed: List<String>, val at: Long)

    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val credentialOwner = HashMap<String, String>()
    private val sessions = HashMap<String, Pair<String, String>>()
    private val challenges = HashMap<String, Challenge>()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL for the `cloud_url` setting, e.g. https://127.0.0.1:41234 */
    val url: String

    init {
        server.httpsConfigurator = HttpsConfigurator(serverSslContext())
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "meu-cloud-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        url = "https://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)

    /** Makes another account own [handle], so that it is taken. */
    fun reserveHandle(handle: String) = synchronized(this) {
        val acc = Account(newId("acc")).also { accounts[it.id] = it }
        acc.profile["handle"] = normalizeHandle(handle)
    }

    /** Changes stored profile fields (full_name, handle, role, company, city, bio...) of the account holding [credentialId]. */
    fun editProfile(credentialId: String, vararg fields: Pair<String, Any?>) = synchronized(this) {
        val acc = accounts[credentialOwner[credentialId]] ?: error("Unknown credential $credentialId")
        fields.forEach { (k, v) -> acc.profile[k] = if (k == "handle") normalizeHandle(v.toString()) else v }
    }

    /** Ends every session, so the next bearer call gets 401. */
    fun revokeSessions() = synchronized(this) { sessions.clear() }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req: Map<*, *> = MeuPasskeyCrypto.parseJsonObject(raw) ?: emptyMap<String, Any?>()
            synchronized(this) { route(ex, req) }
        } catch (e: Exception) {
            400 to json("error" to "Bad request: ${e.message}")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, req: Map<*, *>): Pair<Int, String> {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val session = sessions[bearer]
        return when ("${ex.requestMethod} $path") {
            "GET /health" -> 200 to json(
                "status" to "ok", "service" to "meu-cloud-stand-in", "version" to "1",
                "database" to true, "configured_providers" to "meu_cloud",
            )
            "POST /auth/passkey/register/options" -> {
                val accountId = newId("acc")
                val id = newId("chl")
                val value = token()
                challenges[id] = Challenge("register", value, accountId, emptyList(), System.currentTimeMillis())
                200 to json("challenge_id" to id, "challenge" to value, "account_id" to accountId)
            }
            "POST /auth/passkey/register/verify" -> registerVerify(req)
            "POST /auth/passkey/login/options" -> loginOptions(req)
            "POST /auth/passkey/login/verify" -> loginVerify(req)
            "GET /me" -> if (session == null) unauthorized() else 200 to authJson(accounts.getValue(session.first), session.second, null)
            "GET /profiles/handle-available" -> {
                val handle = normalizeHandle(query["handle"].orEmpty())
                val owner = ownerOfHandle(handle)
                val valid = isValidHandleFormat(handle)
                val mine = owner != null && owner == session?.first
                200 to json(
                    "handle" to handle, "valid" to valid, "available" to (valid && owner == null), "owned_by_self" to mine,
                    "reason" to when {
                        !valid -> "Handle format is not allowed."
                        owner != null && !mine -> "@$handle is already taken."
                        else -> ""
                    },
                )
            }
            "POST /profiles/compulsory" -> if (session == null) unauthorized() else saveProfile(session, req)
            "POST /auth/logout" -> if (session == null) unauthorized() else {
                sessions.remove(bearer)
                200 to json("ok" to true)
            }
            "POST /api/v1/chat" -> {
                val message = req["message"]?.toString().orEmpty()
                val words = message.split(Regex("\\s+")).count { it.isNotBlank() }
                200 to json("reply_text" to "MEU Cloud (stand-in) received your $words-word message.")
            }
            else -> 404 to json("error" to "No route for ${ex.requestMethod} $path")
        }
    }

    private fun registerVerify(req: Map<*, *>): Pair<Int, String> {
        val ch = takeChallenge(req, "register") ?: return 400 to json("error" to "Unknown or expired challenge.")
        val credentialId = req.str("credential_id")
        if (credentialId.isBlank() || credentialId in credentialOwner) return 409 to json("error" to "Credential id is missing or already registered.")
        val spki = runCatching { MeuPasskeyCrypto.base64UrlDecode(req.str("public_key_spki_b64url")) }.getOrNull()
            ?: return 400 to json("error" to "Public key is not base64url.")
        val fingerprint = MeuPasskeyCrypto.computePasskeyFingerprintFromSpki(spki)
            ?: return 400 to json("error" to "Public key is not an uncompressed P-256 key.")
        val message = "meu-passkey-register-v1|${ch.value}|${ch.accountId}|$credentialId"
        if (!verify(spki, message, req.str("signature_b64url"))) return 401 to json("error" to "Passkey signature verification failed.")
        val acc = Account(ch.accountId).also { accounts[it.id] = it }
        acc.credentials[credentialId] = spki
        acc.fingerprint = fingerprint
        credentialOwner[credentialId] = acc.id
        return 200 to authJson(acc, credentialId, newSession(acc, credentialId))
    }

    private fun loginOptions(req: Map<*, *>): Pair<Int, String> {
        val handle = normalizeHandle(req.str("handle"))
        val credentialId = req.str("credential_id")
        val allowed = when {
            handle.isNotBlank() -> accounts[ownerOfHandle(handle)]?.credentials?.keys?.toList().orEmpty()
            credentialOwner.containsKey(credentialId) -> listOf(credentialId)
            else -> return 404 to json("error" to "This passkey is not registered with MEU Cloud.")
        }
        val id = newId("chl")
        val value = token()
        challenges[id] = Challenge("login", value, "", allowed, System.currentTimeMillis())
        return 200 to json("challenge_id" to id, "challenge" to value, "allow_credentials" to allowed)
    }

    private fun loginVerify(req: Map<*, *>): Pair<Int, String> {
        val ch = takeChallenge(req, "login") ?: return 400 to json("error" to "Unknown or expired challenge.")
        val credentialId = req.str("credential_id")
        val acc = accounts[credentialOwner[credentialId]]
        if (acc == null || credentialId !in ch.allowed) return 401 to json("error" to "Passkey is not allowed for this challenge.")
        val message = "meu-passkey-login-v1|${ch.value}|$credentialId"
        if (!verify(acc.credentials.getValue(credentialId), message, req.str("signature_b64url"))) {
            return 401 to json("error" to "Passkey signature verification failed.")
        }
        return 200 to authJson(acc, credentialId, newSession(acc, credentialId))
    }

    private fun saveProfile(session: Pair<String, String>, req: Map<*, *>): Pair<Int, String> {
        val acc = accounts.getValue(session.first)
        val p = linkedMapOf<String, Any?>(
            "full_name" to req.str("full_name"), "handle" to normalizeHandle(req.str("handle")),
            "role" to req.str("role"), "company" to req.str("company"), "city" to req.str("city"), "bio" to req.str("bio"),
            "voice_style" to req.str("voice_style").ifBlank { "warm" },
            "looking_for" to req.list("looking_for"), "offering" to req.list("offering"), "modules" to req.list("modules"),
        )
        profileError(p)?.let { return 422 to json("error" to it) }
        val owner = ownerOfHandle(p["handle"].toString())
        if (owner != null && owner != acc.id) return 409 to json("error" to "@${p["handle"]} is already taken.")
        acc.profile = p
        acc.profileHash = MeuPasskeyCrypto.sha256Hex(
            "meu-profile-v1|${acc.id}|${session.second}|${p["full_name"]}|${p["handle"]}|${p["role"]}|${p["city"]}|${p["bio"]}"
                .toByteArray(Charsets.UTF_8),
        )
        return 200 to json(
            "saved" to true, "verified" to true, "profile_hash" to acc.profileHash,
            "profile" to profileJson(acc, session.second),
        )
    }

    private fun authJson(acc: Account, credentialId: String, sessionToken: String?): String {
        val fields = mutableListOf<Pair<String, Any?>>(
            "account_id" to acc.id, "credential_id" to credentialId, "passkey_fingerprint" to acc.fingerprint,
            "profile_complete" to (profileError(acc.profile) == null), "profile_hash" to acc.profileHash,
        )
        if (sessionToken != null) fields.add(0, "session_token" to sessionToken)
        if (acc.profile.isNotEmpty()) fields += "profile" to profileJson(acc, credentialId)
        return json(*fields.toTypedArray())
    }

    private fun profileJson(acc: Account, credentialId: String): Map<String, Any?> =
        linkedMapOf<String, Any?>("account_id" to acc.id, "credential_id" to credentialId) + acc.profile +
            mapOf("profile_hash" to acc.profileHash, "verified" to (profileError(acc.profile) == null))

    private fun profileError(p: Map<String, Any?>): String? {
        fun f(k: String) = (p[k] as? String).orEmpty()
        return MeuPasskeyCrypto.validateCompulsoryProfile(f("full_name"), f("handle"), f("role"), f("city"), f("bio")).firstError
    }

    private fun takeChallenge(req: Map<*, *>, kind: String): Challenge? {
        val ch = challenges.remove(req.str("challenge_id")) ?: return null
        return ch.takeIf { it.kind == kind && System.currentTimeMillis() - it.at < 300_000 }
    }

    private fun verify(spki: ByteArray, message: String, signatureB64: String): Boolean = runCatching {
        MeuPasskeyCrypto.verifyEcdsaSha256(spki, message.toByteArray(Charsets.UTF_8), MeuPasskeyCrypto.base64UrlDecode(signatureB64))
    }.getOrDefault(false)

    private fun newSession(acc: Account, credentialId: String): String = token().also { sessions[it] = acc.id to credentialId }
    private fun ownerOfHandle(handle: String): String? = accounts.values.firstOrNull { it.profile["handle"] == handle && handle.isNotBlank() }?.id
    private fun unauthorized() = 401 to json("error" to "Session expired or invalid. Sign in again.")
    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun newId(prefix: String) = prefix + "_" + token().take(12)
    private fun Map<*, *>.str(k: String): String = (this[k] as? String)?.trim().orEmpty()
    private fun Map<*, *>.list(k: String): List<String> = (this[k] as? List<*>)?.filterIsInstance<String>().orEmpty()

    companion object {
        const val STORE_PASSWORD = "meu-cloud-stub"
        val keystoreFile = File(System.getProperty("java.io.tmpdir"), "meu-cloud-stub/cloud-127.0.0.1.p12")


        // Robolectric puts Conscrypt first among the JCA providers, and the JDK's TLS classes then
        // fail to initialise (Conscrypt refuses binary curves). Initialise them once without it.
        private val jdkTlsReady by lazy {
            val providers = Security.getProviders()
            val at = providers.indexOfFirst { it.name == "Conscrypt" }
            if (at >= 0) Security.removeProvider("Conscrypt")
            try {
                Class.forName("sun.security.ssl.SignatureScheme")
            } finally {
                if (at >= 0) Security.insertProviderAt(providers[at], at + 1)
            }
        }

        @Synchronized
        private fun keystore(): KeyStore {
            jdkTlsReady
            if (!keystoreFile.exists()) {
                keystoreFile.parentFile.mkdirs()
                val tmp = File(keystoreFile.parentFile, "tmp-${ProcessHandle.current().pid()}.p12").apply { delete() }
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val proc = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "meu-cloud", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", tmp.path, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
                ).redirectErrorStream(true).start()
                val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
                check(proc.waitFor() == 0) { "keytool failed: $out" }
                Files.move(tmp.toPath(), keystoreFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }
            return KeyStore.getInstance("PKCS12").apply { keystoreFile.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        }

        private fun serverSslContext(): SSLContext {
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keystore(), STORE_PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        }

        /** An SSL context that trusts only the stand-in's certificate. */
        fun clientSslContext(): SSLContext {
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("meu-cloud", keystore().getCertificate("meu-cloud"))
            }
            val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        }

        /** Makes HttpsURLConnection in this JVM trust the stand-in's certificate, as a run's device would. */
        @JvmStatic
        fun trustCertificate() {
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSslContext().socketFactory)
        }

        /** Starts a server on a free port and trusts its certificate. */
        @JvmStatic
        fun start(): MeuCloudServer = MeuCloudServer().also { trustCertificate() }
    }
}

private fun json(vararg fields: Pair<String, Any?>): String = encode(linkedMapOf(*fields))

private fun encode(v: Any?): String = when (v) {
    null -> "null"
    is Boolean, is Number -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { encode(it.key.toString()) + ":" + encode(it.value) }
    is List<*> -> v.joinToString(",", "[", "]") { encode(it) }
    else -> MeuJson.quote(v.toString())
}
