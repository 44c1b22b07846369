/*
 * Closed set of results for preparing an NFC share: a payload ready to tap, a QR fallback that
 * keeps the card URI, a rejection, or a blocked attempt.
 */
package com.milezo.app.adapters

sealed class NfcExchangeResult {
    data class ReadyForTap(
        val payload: NdefUriPayload,
        val transportHint: String = "Tap phones back-to-back or hold against an NFC card to share offline."
    ) : NfcExchangeResult()

    data class FallbackToQr(val cardUri: String, val reason: String) : NfcExchangeResult()
    data class Rejected(val reason: String) : NfcExchangeResult()
    data class Blocked(val warning: String) : NfcExchangeResult()
}
