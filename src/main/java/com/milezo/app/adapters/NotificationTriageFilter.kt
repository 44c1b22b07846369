package com.milezo.app.adapters

import java.security.MessageDigest

/**
 * Local notification triage. This decides whether a notification is accepted;
 * it never extracts or prints secret content.
 */
class NotificationTriageFilter {
    /**
     * Insertion order makes first() the oldest entry.
     */
    private val seenFingerprints = LinkedHashSet<String>()

    fun filter(notif: IncomingNotification): NotificationTriageDecision {
        if (notif.isGroupSummary) return NotificationTriageDecision.DROP_GROUP_SUMMARY
        val lower = "${notif.title} ${notif.text}".lowercase()
        // Checked before fingerprinting, so dropped OTP or redacted notifications never enter the
        // duplicate cache. The text is lowercased, so markers and OTP_REGEX must stay lowercase.
        if (lower.contains("sensitive notification content hidden") || lower.contains("verification code") || lower.contains("one-time password") || OTP_REGEX.containsMatchIn(lower)) {
            return NotificationTriageDecision.DROP_REDACTED_OR_OTP
        }
        val fp = sha256("${notif.packageName}|${notif.notificationKey}|${notif.title}|${notif.text}")
        // A repeat leaves its fingerprint in place, so eviction stays oldest-first.
        if (!seenFingerprints.add(fp)) return NotificationTriageDecision.DROP_DUPLICATE
        // Evict the oldest fingerprint once the cache grows past its bound
        if (seenFingerprints.size > 512) seenFingerprints.remove(seenFingerprints.first())
        return NotificationTriageDecision.ACCEPT_AS_UNTRUSTED_P8
    }

    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        private val OTP_REGEX = Regex("\\b(otp|2fa|passcode)\\b.*\\b\\d{4,8}\\b|\\b\\d{6}\\b.*(code|otp)")
    }
}
