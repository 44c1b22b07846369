/*
 * Declares a fixed set of quantized on-device model descriptors as read-only properties of a
 * singleton object, built once when the object is first accessed. Entries differ by package format
 * (.litertlm files, .gguf files, or one system-managed entry), estimated resident size, declared
 * context window, hard context guard and the native tool-calling flag. Nothing in this object
 * chooses among them; callers read the properties directly.
 */
package com.milezo.app.adapters

/** Quantized models available to on-device gateways. */
object MobileLocalModelCatalog {
    /**
     * Largest estimate here at 1400 MB, and the only entry whose declared window and hard guard
     * both reach 8192 tokens.
     */
    val GEMMA4_E2B_INT4 = QuantizedMicroModel(
        id = "gemma4-e2b-int4",
        displayName = "Gemma 4 E2B (INT4)",
        packageExtension = ".litertlm",
        quantization = "INT4",
        estimatedResidentSizeMegabytes = 1400,
        declaredContextWindowTokens = 8192,
        hardContextGuardTokens = 8192,
        supportsNativeToolCalling = true,
        officiallyVerified = true,
    )

    /**
     * The hard guard of 4096 sits below the declared 6144-token window, so the two fields can
     * differ and are not interchangeable.
     */
    val GEMMA3_1B_INT4 = QuantizedMicroModel(
        id = "gemma3-1b-int4",
        displayName = "Gemma 3 1B (INT4)",
        packageExtension = ".litertlm",
        quantization = "INT4",
        estimatedResidentSizeMegabytes = 620,
        declaredContextWindowTokens = 6144,
        hardContextGuardTokens = 4096,
        supportsNativeToolCalling = false,
        officiallyVerified = true,
    )

    val QWEN3_0_6B_INT4 = QuantizedMicroModel(
        id = "qwen3-0.6b-int4",
        displayName = "Qwen3 0.6B (INT4)",
        packageExtension = ".litertlm",
        quantization = "INT4",
        estimatedResidentSizeMegabytes = 380,
        declaredContextWindowTokens = 4096,
        hardContextGuardTokens = 4096,
        supportsNativeToolCalling = true,
        officiallyVerified = true,
    )

    /**
     * Smallest .litertlm entry at 210 MB, still flagged for native tool calling, with both limits
     * at 2048 tokens.
     */
    val FUNCTION_GEMMA_270M_INT4 = QuantizedMicroModel(
        id = "function-gemma-270m-int4",
        displayName = "FunctionGemma 270M (INT4)",
        packageExtension = ".litertlm",
        quantization = "INT4",
        estimatedResidentSizeMegabytes = 210,
        declaredContextWindowTokens = 2048,
        hardContextGuardTokens = 2048,
        supportsNativeToolCalling = true,
        officiallyVerified = true,
    )

    /**
     * Smallest nonzero resident estimate in the catalog at 195 MB; tool calling is not flagged.
     */
    val GEMMA3_270M_GGUF = QuantizedMicroModel(
        id = "gemma3-270m-q4_k_m",
        displayName = "Gemma 3 270M (Q4_K_M)",
        packageExtension = ".gguf",
        quantization = "Q4_K_M",
        estimatedResidentSizeMegabytes = 195,
        declaredContextWindowTokens = 2048,
        hardContextGuardTokens = 2048,
        supportsNativeToolCalling = false,
        officiallyVerified = true,
    )

    /**
     * The declared window of 2560 exceeds the 2048-token hard guard.
     */
    val SMOLLM2_360M_GGUF = QuantizedMicroModel(
        id = "smollm2-360m-iq4_xs",
        displayName = "SmolLM2 360M (IQ4_XS)",
        packageExtension = ".gguf",
        quantization = "IQ4_XS",
        estimatedResidentSizeMegabytes = 220,
        declaredContextWindowTokens = 2560,
        hardContextGuardTokens = 2048,
        supportsNativeToolCalling = false,
        officiallyVerified = true,
    )

    val QWEN3_0_6B_GGUF = QuantizedMicroModel(
        id = "qwen3-0.6b-q4_k_m",
        displayName = "Qwen3 0.6B (Q4_K_M)",
        packageExtension = ".gguf",
        quantization = "Q4_K_M",
        estimatedResidentSizeMegabytes = 390,
        declaredContextWindowTokens = 3072,
        hardContextGuardTokens = 4096,
        supportsNativeToolCalling = true,
        officiallyVerified = true,
    )

    /**
     * The only entry with officiallyVerified false; its extension lacks a leading dot and its size
     * estimate is 0, with SYSTEM_MANAGED in place of a quantization format.
     */
    val GEMINI_NANO_AICORE = QuantizedMicroModel(
        id = "gemini-nano-aicore",
        displayName = "Gemini Nano (Android AICore)",
        packageExtension = "aicore",
        quantization = "SYSTEM_MANAGED",
        estimatedResidentSizeMegabytes = 0,
        declaredContextWindowTokens = 6144,
        hardContextGuardTokens = 4096,
        supportsNativeToolCalling = false,
        officiallyVerified = false,
    )
}
