package com.milezo.app.data

/**
 * Result of a handle availability check.
 * networkError is non-null when the request failed.
 */
data class HandleAvailabilityResult(
    val handle: String,
    val available: Boolean,
    val reason: String = "",
    val networkError: String? = null,
)
