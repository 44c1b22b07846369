/*
 * Triage verdict for an incoming notification: accept it as untrusted, or drop it for one of three
 * reasons.
 */
package com.milezo.app.adapters

enum class NotificationTriageDecision {
    ACCEPT_AS_UNTRUSTED_P8,
    DROP_GROUP_SUMMARY,
    DROP_REDACTED_OR_OTP,
    DROP_DUPLICATE
}
