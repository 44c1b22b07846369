/*
 * Builds request descriptions (method, URL, headers, JSON body) for a local HTTP API, and JSON
 * request strings that it hands to a NativeMeuCore, returning the native replies as raw strings.
 * Every JSON body is assembled by hand through MeuJson, so each value passed to MeuJson.obj must
 * already be valid JSON text. The base URL is cut of its trailing slashes once, at construction.
 * Each path then starts with one slash, so joining them gives exactly one separator.
 * HttpRequestSpec is only built here, never sent.
 */
package com.milezo.app.core

import java.net.URLEncoder

class MeuCoreBridge(
    baseUrl: String = DEFAULT_BASE_URL,
    private val nativeCore: NativeMeuCore = JniNativeMeuCore.createDefault(),
) {
    private val normalizedBaseUrl = baseUrl.trimEnd('/')

    /**
     * This is a GET with no body, so it sets only Accept and no Content-Type.
     */
    fun buildBootstrapRequest(): HttpRequestSpec =
        HttpRequestSpec(
            method = "GET",
            url = "$normalizedBaseUrl$PATH_BOOTSTRAP",
            headers = mapOf("Accept" to CONTENT_TYPE_JSON),
            bodyJson = null,
        )

    /**
     * A null title is sent as JSON null rather than left out. Kind and sensitivity go out as their
     * wireName strings, not enum names.
     */
    fun buildCreateNoteRequest(payload: CreateNotePayload): HttpRequestSpec =
        HttpRequestSpec(
            method = "POST",
            url = "$normalizedBaseUrl$PATH_NOTES",
            headers = JSON_HEADERS,
            bodyJson = MeuJson.obj(
                "title" to MeuJson.nullableString(payload.title),
                "body" to MeuJson.quote(payload.body),
                "kind" to MeuJson.quote(payload.kind.wireName),
                "sensitivity" to MeuJson.quote(payload.sensitivity.wireName),
            ),
        )

    fun buildMintCardQrRequest(payload: MintCardQrPayload): HttpRequestSpec =
        HttpRequestSpec(
            method = "POST",
            url = "$normalizedBaseUrl$PATH_CARDS_QR",
            headers = JSON_HEADERS,
            bodyJson = buildMintCardQrJson(payload),
        )

    /**
     * The HTTP mint request and the offline native mint both use this, so both carry the same
     * fields. Empty strings and lists are still sent, as "" and [].
     */
    fun buildMintCardQrJson(payload: MintCardQrPayload): String {
        val fields = mutableListOf(
            "name" to MeuJson.quote(payload.name),
            "title" to MeuJson.quote(payload.title),
            "company" to MeuJson.quote(payload.company),
            "handle" to MeuJson.quote(payload.handle),
            "looking_for" to MeuJson.stringArray(payload.lookingFor),
            "offering" to MeuJson.stringArray(payload.offering),
        )
        // The seed is only sent when one has been set.
        if (payload.personaSeedHex != null) {
            fields.add("persona_seed_hex" to MeuJson.quote(payload.personaSeedHex))
        }
        return MeuJson.obj(*fields.toTypedArray())
    }

    /**
     * A blank eventId throws IllegalArgumentException. Otherwise the id is trimmed before
     * encoding, so surrounding spaces never reach the URL.
     */
    fun buildQuakeRequest(eventId: String, payload: QuakeRequestPayload): HttpRequestSpec {
        require(eventId.isNotBlank()) { "eventId must not be blank" }
        // URLEncoder does form encoding, which turns a space into "+". Swapping that for "%20"
        // makes it valid in a path: "ev 1/a" becomes "ev%201%2Fa". A literal "+" in the id has
        // already become "%2B", so only spaces are affected.
        val encodedEventId = URLEncoder.encode(eventId.trim(), Charsets.UTF_8.name()).replace("+", "%20")
        return HttpRequestSpec(
            method = "POST",
            url = "$normalizedBaseUrl/api/v1/events/$encodedEventId/quake",
            headers = JSON_HEADERS,
            bodyJson = MeuJson.obj(
                "requester_id" to MeuJson.quote(payload.requesterId),
                "private_local_goals" to MeuJson.stringArray(payload.privateLocalGoals),
            ),
        )
    }

    /**
     * The native reply is returned as-is, without parsing.
     */
    fun mintOfflineCardQrJson(payload: MintCardQrPayload): String =
        nativeCore.mintOfflineCardQr(buildMintCardQrJson(payload))

    /**
     * Only the true flag gives "linked_devices_only"; the default false sends "general".
     */
    fun buildValidatePairingJson(qrUri: String, fromLinkedDevicesScreen: Boolean = false): String {
        val scannerContext = if (fromLinkedDevicesScreen) "linked_devices_only" else "general"
        return MeuJson.obj(
            "qr_uri" to MeuJson.quote(qrUri),
            "scanner_context" to MeuJson.quote(scannerContext),
        )
    }

    fun validatePairingQrJson(qrUri: String, fromLinkedDevicesScreen: Boolean = false): String =
        nativeCore.validatePairingQr(buildValidatePairingJson(qrUri, fromLinkedDevicesScreen))

    fun verifyOfflineCardQrJson(qrUri: String): String =
        nativeCore.verifyOfflineCardQr(MeuJson.obj("qr_uri" to MeuJson.quote(qrUri)))

    /**
     * "me" and each attendee share the object shape from serializeAttendee. An empty attendee list
     * is sent as "[]".
     */
    fun buildLocalQuakeRankJson(payload: LocalQuakeRankPayload): String =
        MeuJson.obj(
            "me" to serializeAttendee(payload.me),
            "attendees" to payload.attendees.joinToString(prefix = "[", postfix = "]", separator = ",") { attendee ->
                serializeAttendee(attendee)
            },
            "blocked_either_way" to MeuJson.stringArray(payload.blockedEitherWay),
            "already_met_ids" to MeuJson.stringArray(payload.alreadyMetIds),
            "exposure_counts" to MeuJson.intMap(payload.exposureCounts),
            "private_local_goals" to MeuJson.stringArray(payload.privateLocalGoals),
        )

    fun rankQuakeLocalJson(payload: LocalQuakeRankPayload): String =
        nativeCore.rankQuake(buildLocalQuakeRankJson(payload))

    /**
     * Returns true only when the native reply contains exactly "contains_secret":true with no
     * space after the colon. Any other reply text gives false.
     */
    fun containsSecret(text: String): Boolean =
        nativeCore.containsSecret(MeuJson.obj("text" to MeuJson.quote(text)))
            .contains(""""contains_secret":true""")

    fun isNativeCoreLoaded(): Boolean =
        nativeCore.isNativeLoaded()

    /**
     * discoverable is written as a bare JSON true or false through toString, not quoted, unlike
     * every other field here.
     */
    private fun serializeAttendee(payload: EventAttendeePayload): String =
        MeuJson.obj(
            "event_pseudo_id" to MeuJson.quote(payload.eventPseudoId),
            "display_name" to MeuJson.quote(payload.displayName),
            "headline" to MeuJson.quote(payload.headline),
            "looking_for" to MeuJson.stringArray(payload.lookingFor),
            "offering" to MeuJson.stringArray(payload.offering),
            "interests" to MeuJson.stringArray(payload.interests),
            "sessions" to MeuJson.stringArray(payload.sessions),
            "zone" to MeuJson.quote(payload.zone),
            "availability" to MeuJson.quote(payload.availability.wireName),
            "discoverable" to payload.discoverable.toString(),
        )

    /**
     * The path constants are public and each starts with "/", which the slash trimming on the base
     * URL relies on.
     */
    companion object {
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8787"
        const val PATH_BOOTSTRAP = "/api/v1/bootstrap"
        const val PATH_NOTES = "/api/v1/notes"
        const val PATH_CARDS_QR = "/api/v1/cards/qr"
        private const val CONTENT_TYPE_JSON = "application/json"
        // Every POST builder shares this map, sending JSON both as Accept and as Content-Type.
        private val JSON_HEADERS = mapOf(
            "Accept" to CONTENT_TYPE_JSON,
            "Content-Type" to CONTENT_TYPE_JSON,
        )
    }
}
