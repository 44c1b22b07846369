/*
 * Runs a prompt through an optional injected AICore executor and wraps the text in a
 * LocalGenerationResult; generate throws unless in the foreground with AICore ready, the same pair
 * isAvailable reports.
 */
package com.milezo.app.adapters

class GeminiNanoForegroundAdapter(
    private val inForeground: Boolean,
    private val aiCoreReady: Boolean = true,
    private val aiCoreExecutor: ((prompt: String, maxTokens: Int) -> String)? = null
) : LocalInferenceRunner {
    override val kind: LocalRunnerKind = LocalRunnerKind.GEMINI_NANO_AICORE
    override val model: QuantizedMicroModel = MobileLocalModelCatalog.GEMINI_NANO_AICORE

    override fun isAvailable(): Boolean = inForeground && aiCoreReady

    override fun acceleratorLabel(): String = "Gemini Nano · ${AcceleratorDelegate.AICORE_SYSTEM.label}"

    override fun maxContextTokens(): Int = model.hardContextGuardTokens

    override fun generate(prompt: String, maxTokens: Int): LocalGenerationResult {
        check(inForeground) {
            "Gemini Nano via Android AICore is foreground-only; use LiteRT-LM or embedded llama.cpp for background jobs."
        }
        check(aiCoreReady) { "Android AICore is unavailable on this device." }
        // Token budgets of zero or less become 1, e.g. maxTokens = 0 is requested and reported as
        // 1.
        val budget = maxTokens.coerceAtLeast(1)
        // Without an executor, returns a tagged echo of the trimmed prompt's first 120 characters.
        val text = aiCoreExecutor?.invoke(prompt, budget)
            ?: "[GeminiNano:AICore] ${prompt.trim().take(120)}"
        return LocalGenerationResult(
            text = text,
            runnerKind = kind,
            modelId = model.id,
            accelerator = acceleratorLabel(),
            maxTokensRequested = budget,
            executedInBackground = false
        )
    }
}
