/*
 * Pairs a dispatch status with the message text shown to the user.
 */
package com.milezo.app.adapters

data class HandoffReceipt(
    val status: IntentDispatchStatus,
    val honestUserCopy: String
)
