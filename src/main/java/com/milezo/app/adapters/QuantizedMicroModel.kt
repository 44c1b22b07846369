package com.milezo.app.adapters

/**
 * Sizes are in megabytes; by default a model has no native tool calling.
 */
data class QuantizedMicroModel(
    val id: String,
    val displayName: String,
    val packageExtension: String,
    val quantization: String,
    val estimatedResidentSizeMegabytes: Int,
    val declaredContextWindowTokens: Int,
    val hardContextGuardTokens: Int,
    val supportsNativeToolCalling: Boolean = false,
    val officiallyVerified: Boolean
)
