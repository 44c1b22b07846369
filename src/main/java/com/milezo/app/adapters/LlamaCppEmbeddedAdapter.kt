/*
 * Follows the same runner contract for embedded llama.cpp. Generation is allowed only when the
 * GGUF file flag is set and the model extension is .gguf.
 */
package com.milezo.app.adapters

class LlamaCppEmbeddedAdapter(
    override val model: QuantizedMicroModel,
    val delegate: AcceleratorDelegate,
    private val ggufFilePresent: Boolean = true,
    private val inForeground: Boolean = true,
    private val nativeExecutor: ((String, Int) -> String?)? = null
) : LocalInferenceRunner {
    override val kind: LocalRunnerKind = LocalRunnerKind.LLAMA_CPP_EMBEDDED

    override fun isAvailable(): Boolean = ggufFilePresent && model.packageExtension == ".gguf"

    override fun acceleratorLabel(): String = "llama.cpp Embedded · ${delegate.label}"

    /**
     * Uses the model guard directly, with no lower bound and no dynamic KV cache limit.
     */
    override fun maxContextTokens(): Int = model.hardContextGuardTokens

    override fun generate(prompt: String, maxTokens: Int): LocalGenerationResult {
        // Fails with IllegalStateException if the file flag is false or the extension is not
        // .gguf.
        check(isAvailable()) { "Embedded llama.cpp model ${model.id} is not loaded." }
        val requested = maxTokens.coerceAtLeast(1)
        // With no native executor, or a null return from it, the text is the tag plus the first
        // 120 characters of the trimmed prompt.
        val text = nativeExecutor?.invoke(prompt, requested)
            ?: "[llama.cpp:${model.id}@${delegate.name}] ${prompt.trim().take(120)}"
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
