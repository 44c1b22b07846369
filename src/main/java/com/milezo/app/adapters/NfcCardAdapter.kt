package com.milezo.app.adapters

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import java.io.ByteArrayOutputStream

/**
 * Native NFC adapter for offline visiting cards.
 *
 * NFC tags carry application/link URIs exactly like QR codes. Within the 400-byte budget, ONLY static
 * visiting cards (`meu-card://1/...`) may be serialized to an NFC tag. `meu-link://` device-pairing URIs are
 * EXPLICITLY FORBIDDEN over NFC to block the tap-to-hijack scam.
 *
 * The raw NDEF framing is a single Well-Known `U` record encoded and parsed by hand.
 */
class NfcCardAdapter(private val hardwareProvider: NfcHardwareProvider) {

    /** Validates a card URI and encodes it as a raw NDEF URI record. */
    fun encodeCardUri(rawUri: String): NfcEncodeOutcome {
        val uri = rawUri.trim()
        if (isPairingHijackUri(uri)) {
            return NfcEncodeOutcome.HijackBlocked(HIJACK_BLOCKED_WARNING)
        }

        val rawBytes = uri.toByteArray(Charsets.UTF_8)
        // The budget counts UTF-8 bytes of the trimmed URI, not characters, and excludes NDEF
        // framing. A 400-byte URI encodes to 408 bytes: header, type length, 4-byte length, type,
        // prefix code and the 400 bytes.
        if (rawBytes.size > MAX_OFFLINE_CARD_BYTES) {
            return NfcEncodeOutcome.PayloadTooLarge(rawBytes.size, MAX_OFFLINE_CARD_BYTES)
        }
        validateOfflineCardUri(uri)?.let { return NfcEncodeOutcome.InvalidUri(it) }

        // toAndroidNdefMessage later rebuilds its record from uri, not from these ndefBytes.
        return NfcEncodeOutcome.Encoded(NdefUriPayload(uri = uri, ndefBytes = encodeRawNdefUriRecord(uri), uriByteLength = rawBytes.size))
    }

    /** Parses raw NDEF bytes and validates the contained card URI. */
    fun decodeNdefBytes(ndefBytes: ByteArray): NfcDecodeOutcome {
        val parsedUri = parseRawNdefUriRecord(ndefBytes)
            ?: return NfcDecodeOutcome.InvalidRecord("Not a valid NDEF RTD-URI record.")
        // Trimming here mirrors encodeCardUri, so both directions validate the same string.
        val uri = parsedUri.trim()

        if (isPairingHijackUri(uri)) {
            return NfcDecodeOutcome.HijackBlocked(HIJACK_BLOCKED_WARNING)
        }

        val byteLength = uri.toByteArray(Charsets.UTF_8).size
        if (byteLength > MAX_OFFLINE_CARD_BYTES) {
            return NfcDecodeOutcome.PayloadTooLarge(byteLength, MAX_OFFLINE_CARD_BYTES)
        }
        validateOfflineCardUri(uri)?.let { return NfcDecodeOutcome.InvalidRecord(it) }

        return NfcDecodeOutcome.OfflineCardDecoded(uri = uri, uriByteLength = byteLength)
    }

    /** Native glue: wrap the payload URI into a platform NDEF message. */
    fun toAndroidNdefMessage(payload: NdefUriPayload): NdefMessage =
        NdefMessage(arrayOf(NdefRecord.createUri(payload.uri)))

    /** Native glue: decode a platform NdefMessage the reader hardware handed to us. */
    fun decodeAndroidNdefMessage(message: NdefMessage): NfcDecodeOutcome {
        val records = message.records
        if (records == null || records.isEmpty()) {
            return NfcDecodeOutcome.InvalidRecord("Empty NDEF message.")
        }
        // Only the first record in the serialized message is parsed. Any bytes after it are
        // ignored.
        return decodeNdefBytes(message.toByteArray())
    }

    /**
     * Encodes the card URI and, depending on the reported NFC hardware state, selects the NFC tap flow
     * or the offline QR fallback.
     */
    fun prepareCardExchange(cardUri: String): NfcExchangeResult {
        val encoded = encodeCardUri(cardUri)

        return when (encoded) {
            is NfcEncodeOutcome.HijackBlocked -> NfcExchangeResult.Blocked(encoded.warning)
            is NfcEncodeOutcome.PayloadTooLarge ->
                NfcExchangeResult.Rejected(
                    "Offline card exceeds ${encoded.maxBytes}-byte budget (${encoded.actualBytes} bytes, BREAK-15).",
                )
            is NfcEncodeOutcome.InvalidUri -> NfcExchangeResult.Rejected(encoded.reason)
            is NfcEncodeOutcome.Encoded -> when (hardwareProvider.hardwareState()) {
                // Only READY hands the payload to the tap flow. DISABLED and UNSUPPORTED both
                // reuse the same URI for QR.
                NfcHardwareState.READY -> NfcExchangeResult.ReadyForTap(encoded.payload)
                NfcHardwareState.DISABLED ->
                    NfcExchangeResult.FallbackToQr(
                        cardUri = encoded.payload.uri,
                        reason = "NFC is turned off in Android Settings — falling back to universal offline QR (04 §6).",
                    )
                NfcHardwareState.UNSUPPORTED ->
                    NfcExchangeResult.FallbackToQr(
                        cardUri = encoded.payload.uri,
                        reason = "NFC hardware unavailable on this device — falling back to universal offline QR (04 §6).",
                    )
            }
        }
    }

    companion object {
        const val MAX_OFFLINE_CARD_BYTES = 400
        const val CARD_URI_PREFIX = "meu-card://1/"
        const val PAIRING_URI_PREFIX = "meu-link://"

        private const val HIJACK_BLOCKED_WARNING =
            "Blocked potential NFC tap-to-hijack scam (A4): meu-link:// device-pairing URIs are forbidden over NFC; use Settings → Linked Devices QR scanner only."

        /**
         * Forty-five characters, including the space. Each payload character must appear here.
         */
        private const val BASE45_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

        // NDEF U-record framing.
        private const val TNF_WELL_KNOWN = 0x01
        private val RTD_URI: Byte = 0x55 // 'U'
        private const val FLAG_MB = 0x80
        private const val FLAG_ME = 0x40
        private const val FLAG_SR = 0x10
        private const val FLAG_IL = 0x08
        private const val FLAG_CF = 0x20
        private val URI_PREFIX_NONE: Byte = 0x00

        // NDEF "Uniform Resource Identifier" prefix codes.
        private val STANDARD_URI_PREFIXES: Map<Int, String> = mapOf(
            0x00 to "",
            0x01 to "http://www.",
            0x02 to "https://www.",
            0x03 to "http://",
            0x04 to "https://",
        )

        fun isPairingHijackUri(uri: String): Boolean =
            uri.trim().lowercase().startsWith(PAIRING_URI_PREFIX)

        private fun validateOfflineCardUri(uri: String): String? {
            // This prefix match is case-sensitive, unlike isPairingHijackUri.
            if (!uri.startsWith(CARD_URI_PREFIX)) {
                return "Unsupported NFC URI scheme: only $CARD_URI_PREFIX offline visiting cards are accepted."
            }
            val payload = uri.removePrefix(CARD_URI_PREFIX)
            if (payload.isEmpty()) {
                return "Offline card payload is empty."
            }
            for (ch in payload) {
                if (ch !in BASE45_ALPHABET) {
                    return "Offline card payload contains invalid RFC 9285 Base45 characters."
                }
            }
            return null
        }

        /** Frame `uri` as a single Well-Known `U` NDEF record (short record when the payload fits in one length byte). */
        fun encodeRawNdefUriRecord(uri: String): ByteArray {
            val body = uri.toByteArray(Charsets.UTF_8)
            val prefixed = body.size + 1
            // The payload is the URI plus one prefix-code byte. A 254-byte URI gives 255 and still
            // fits a short record, while 255 bytes gives 256 and needs the 4-byte length.
            val shortRecord = prefixed <= 0xFF
            val header = FLAG_MB or FLAG_ME or (if (shortRecord) FLAG_SR else 0) or TNF_WELL_KNOWN

            val out = ByteArrayOutputStream(8 + body.size)
            out.write(header)
            out.write(1) // type length: 'U' (1 byte)
            if (shortRecord) {
                out.write(prefixed and 0xFF)
            } else {
                out.write((prefixed ushr 24) and 0xFF)
                out.write((prefixed ushr 16) and 0xFF)
                out.write((prefixed ushr 8) and 0xFF)
                out.write(prefixed and 0xFF)
            }
            out.write(RTD_URI.toInt())
            // Prefix code 0 means no abbreviation, so the full URI follows verbatim.
            out.write(URI_PREFIX_NONE.toInt())
            out.write(body)
            return out.toByteArray()
        }

        /** Decode a single Well-Known `U` record → the UTF-8 URI string, or null if invalid. */
        fun parseRawNdefUriRecord(bytes: ByteArray): String? {
            // Five bytes is the smallest short record: header, type length, payload length, type
            // and prefix code.
            if (bytes.size < 5) return null
            var cursor = 0
            val header = bytes[cursor++].toInt()

            val shortRecord = (header and FLAG_SR) != 0
            val idPresent = (header and FLAG_IL) != 0
            val chunked = (header and FLAG_CF) != 0
            // TNF is the low three bits of the header.
            val tnf = header and 0x07
            if (tnf != TNF_WELL_KNOWN || chunked) return null

            val typeLen = bytes[cursor++].toInt() and 0xFF
            if (typeLen != 1) return null

            val payloadLen: Int
            if (shortRecord) {
                if (cursor >= bytes.size) return null
                payloadLen = bytes[cursor++].toInt() and 0xFF
            } else {
                if (cursor + 4 > bytes.size) return null
                payloadLen =
                    ((bytes[cursor++].toInt() and 0xFF) shl 24) or
                        ((bytes[cursor++].toInt() and 0xFF) shl 16) or
                        ((bytes[cursor++].toInt() and 0xFF) shl 8) or
                        (bytes[cursor++].toInt() and 0xFF)
                // A 4-byte big-endian length of 2^31 or more wraps negative in Int and is
                // rejected.
                if (payloadLen < 0) return null
            }

            var idLen = 0
            if (idPresent) {
                if (cursor >= bytes.size) return null
                idLen = bytes[cursor++].toInt() and 0xFF
            }

            // Summing in Long keeps a huge payloadLen from overflowing Int and slipping past this
            // bounds check.
            if (cursor.toLong() + typeLen + idLen + payloadLen > bytes.size) return null

            // cursor still points at the type field, which must be the single byte 'U'.
            if (bytes[cursor].toInt() and 0xFF != RTD_URI.toInt() and 0xFF) return null
            cursor += typeLen + idLen
            // The payload must hold at least the prefix-code byte.
            if (payloadLen < 1) return null

            val prefixCode = bytes[cursor++].toInt() and 0xFF
            // Prefix codes above 0x04 are rejected.
            val prefix = STANDARD_URI_PREFIXES[prefixCode] ?: return null
            // Takes payloadLen - 1 bytes after the prefix code. Trailing bytes beyond the record
            // are ignored.
            val suffix = bytes.copyOfRange(cursor, cursor + payloadLen - 1)
            return prefix + String(suffix, Charsets.UTF_8)
        }
    }
}
