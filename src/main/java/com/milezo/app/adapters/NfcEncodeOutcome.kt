/*
 * Closed set of results from encoding a URI for NFC, with the same failure cases as decoding but
 * carrying the built payload on success.
 */
package com.milezo.app.adapters

sealed class NfcEncodeOutcome {
    data class Encoded(
        val payload: NdefUriPayload
    ) : NfcEncodeOutcome()

    data class PayloadTooLarge(
        val actualBytes: Int,
        val maxBytes: Int = NfcCardAdapter.MAX_OFFLINE_CARD_BYTES
    ) : NfcEncodeOutcome()

    data class InvalidUri(val reason: String) : NfcEncodeOutcome()
    data class HijackBlocked(val warning: String) : NfcEncodeOutcome()
}
