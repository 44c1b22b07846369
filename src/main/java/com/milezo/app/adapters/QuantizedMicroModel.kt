package com.milezo.app.adapters

/**
 * Sizes are in megabytes; by default a model runs in background without tool calling.
 */
data class QuantizedMicroModel(
    val modelId: String,
    val displayName: String,
    val format: String,
    val quantSpec: String,
    val approxSizeMb: Int,
    val minRamMb: Int,
    val contextTokens: Int,
    val supportsToolCalling: Boolean = false,
    val supportsBackground: Boolean = true
)
