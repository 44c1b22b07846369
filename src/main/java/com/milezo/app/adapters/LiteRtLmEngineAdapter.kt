/*
 * Runs a LiteRT-LM engine behind LocalInferenceRunner and accepts only models packaged as
 * .litertlm. Text comes from an injected executor. If no executor is set, or it returns null, the
 * result holds a tagged echo of the prompt instead.
 */
package com.milezo.app.adapters

class LiteRtLmEngineAdapter(
    override val model: QuantizedMicroModel,
    val delegate: AcceleratorDelegate,
    private val runtimeReady: Boolean = true,
    private val inForeground: Boolean = true,
    private val dynamicKvCacheTokens: Int = model.hardContextGuardTokens,
    private val engineExecutor: ((String, Int) -> String?)? = null
) : LocalInferenceRunner {
    override val kind: LocalRunnerKind = LocalRunnerKind.LITERT_LM

    override fun isAvailable(): Boolean = runtimeReady && model.packageExtension == ".litertlm"

    override fun acceleratorLabel(): String = "LiteRT-LM · ${delegate.label}"

    /**
     * Clamps the KV cache size between 512 and the model guard. With a 2048 guard, 300 becomes 512
     * and 4096 becomes 2048. A guard below 512 makes coerceIn throw.
     */
    override fun maxContextTokens(): Int = dynamicKvCacheTokens.coerceIn(512, model.hardContextGuardTokens)

    override fun generate(prompt: String, maxTokens: Int): LocalGenerationResult {
        // Throws IllegalStateException when the runtime is not ready or the extension does not
        // match.
        check(isAvailable()) { "LiteRT-LM engine is not initialized for model ${model.id}." }
        // A request of 0 or less becomes 1, and the result reports that value.
        val requested = maxTokens.coerceAtLeast(1)
        val text = engineExecutor?.invoke(prompt, requested)
            ?: "[LiteRT-LM:${model.id}@${delegate.name}] ${prompt.trim().take(120)}"
        // executedInBackground only mirrors the foreground flag given at construction.
        return LocalGenerationResult(
            text = text,
            runnerKind = kind,
            modelId = model.id,
            accelerator = acceleratorLabel(),
            maxTokensRequested = requested,
            executedInBackground = !inForeground
        )
    }
}
