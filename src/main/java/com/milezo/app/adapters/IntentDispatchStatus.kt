/*
 * Statuses a message handoff can end in: direct app, share-sheet fallback, or none.
 */
package com.milezo.app.adapters

enum class IntentDispatchStatus {
    HANDED_OFF_DIRECT_APP,
    HANDED_OFF_SHARE_SHEET_FALLBACK,
    UNAVAILABLE
}
