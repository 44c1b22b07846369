/*
 * Possible results of routing a scanned QR payload; each variant keeps the scanned URI, except
 * HijackBlocked, which holds a warning.
 */
package com.milezo.app.adapters

sealed class QrScanOutcome {
    data class PairingApproved(val uri: String) : QrScanOutcome()
    data class OfflineCardDetected(val uri: String) : QrScanOutcome()
    data class VenueCheckInDetected(val uri: String) : QrScanOutcome()
    data class HijackBlocked(val warning: String) : QrScanOutcome()
    data class Unsupported(val raw: String) : QrScanOutcome()
}
