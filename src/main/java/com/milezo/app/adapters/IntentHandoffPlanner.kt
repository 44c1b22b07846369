/*
 * Decides how to hand a pre-filled message to another app, using two injected resolver checks. It
 * returns a receipt that pairs the chosen status with text to show the user.
 */
package com.milezo.app.adapters

class IntentHandoffPlanner(
    private val canResolveDirectApp: (String) -> Boolean,
    private val canResolveShareSheet: () -> Boolean
) {
    /**
     * The checks run in order and stop at the first that succeeds. The direct package is tried
     * first, and the share sheet is only asked if that fails. If neither resolves, the result is
     * UNAVAILABLE.
     */
    fun planMessageHandoff(targetPackage: String, recipientLabel: String): HandoffReceipt = when {
        canResolveDirectApp(targetPackage) -> HandoffReceipt(
            IntentDispatchStatus.HANDED_OFF_DIRECT_APP,
            "Opened $targetPackage pre-filled for $recipientLabel — tap Send to complete."
        )
        canResolveShareSheet() -> HandoffReceipt(
            IntentDispatchStatus.HANDED_OFF_SHARE_SHEET_FALLBACK,
            "Target app changed or missing; opened Android Share Sheet for $recipientLabel."
        )
        else -> HandoffReceipt(
            IntentDispatchStatus.UNAVAILABLE,
            "No messaging handler available — draft copied for manual paste."
        )
    }
}
