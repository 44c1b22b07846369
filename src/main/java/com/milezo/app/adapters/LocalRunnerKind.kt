/*
 * Names the on-device inference backend that a runner or plan uses.
 */
package com.milezo.app.adapters

enum class LocalRunnerKind {
    LITERT_LM,
    LLAMA_CPP_EMBEDDED,
    GEMINI_NANO_AICORE
}
