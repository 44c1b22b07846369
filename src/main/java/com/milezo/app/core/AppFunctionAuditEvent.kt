package com.milezo.app.core

/**
 * Audit-visible record of a single external AppFunction request: ids, counts and an allow/refuse signal.
 */
data class AppFunctionAuditEvent(
    val functionId: String,
    val callerPackage: String,
    val agentLabel: String,
    val timestampMs: Long,
    val allowed: Boolean,
    val returnedCount: Int,
    val redactedOrExcludedCount: Int,
    val detail: String,
)
