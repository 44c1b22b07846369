/*
 * Holds one generation's text together with the runner, model and accelerator that produced it.
 */
package com.milezo.app.adapters

data class LocalGenerationResult(
    val text: String,
    val runnerKind: LocalRunnerKind,
    val modelId: String,
    val accelerator: String,
    val maxTokensRequested: Int,
    val executedInBackground: Boolean
)
