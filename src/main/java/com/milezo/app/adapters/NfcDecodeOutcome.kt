/*
 * Closed set of results from decoding an NFC record: a card URI with its measured byte length, or
 * one of three failure cases.
 */
package com.milezo.app.adapters

sealed class NfcDecodeOutcome {
    data class OfflineCardDecoded(
        val uri: String,
        val uriByteLength: Int
    ) : NfcDecodeOutcome()

    /**
     * maxBytes defaults to the adapter's offline card limit, so a caller normally supplies only
     * the measured size.
     */
    data class PayloadTooLarge(
        val actualBytes: Int,
        val maxBytes: Int = NfcCardAdapter.MAX_OFFLINE_CARD_BYTES
    ) : NfcDecodeOutcome()

    data class InvalidRecord(val reason: String) : NfcDecodeOutcome()
    data class HijackBlocked(val warning: String) : NfcDecodeOutcome()
}
