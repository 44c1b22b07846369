package com.milezo.app.core

/**
 * A thin descriptor for an external function callers may invoke.
 */
data class AppFunctionDescriptor(
    val functionId: String,
    val description: String,
    val requiresAlwaysOnAccess: Boolean,
)
