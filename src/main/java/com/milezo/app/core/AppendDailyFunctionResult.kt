/*
 * Result of appending to a daily note: its id, date, secret-warning flag, embedding eligibility
 * and optional warning.
 */
package com.milezo.app.core

data class AppendDailyFunctionResult(
    val noteId: String,
    val dailyDate: String,
    val secretWarning: Boolean,
    val embeddingEligible: Boolean,
    val warning: String?,
)
