/*
 * Shared contract for on-device runners. Callers should check isAvailable before generate, whose
 * token limit defaults to 256.
 */
package com.milezo.app.adapters

interface LocalInferenceRunner {
    val kind: LocalRunnerKind
    val model: QuantizedMicroModel
    fun isAvailable(): Boolean
    fun acceleratorLabel(): String
    fun maxContextTokens(): Int
    fun generate(prompt: String, maxTokens: Int = 256): LocalGenerationResult
}
