/*
 * Maps a scanned URI to a QrScanOutcome by its scheme prefix; the scanner context decides only
 * whether a pairing link is accepted.
 */
package com.milezo.app.adapters

/** General QR payloads cannot trigger device pairing. */
object QrScannerGuard {
    fun route(uri: String, context: AndroidScannerContext): QrScanOutcome = when {
        // Pairing links scanned outside LINKED_DEVICES_POST_BIOMETRIC become HijackBlocked instead
        // of Unsupported.
        uri.startsWith("meu-link://") -> if (context == AndroidScannerContext.LINKED_DEVICES_POST_BIOMETRIC) QrScanOutcome.PairingApproved(uri) else QrScanOutcome.HijackBlocked("Blocked potential device-linking scam (A4): pairing QRs are ONLY accepted from Settings → Linked Devices.")
        uri.startsWith("meu-card://1/") -> QrScanOutcome.OfflineCardDetected(uri)
        uri.startsWith("meu-event://checkin/") -> QrScanOutcome.VenueCheckInDetected(uri)
        else -> QrScanOutcome.Unsupported(uri)
    }
}
