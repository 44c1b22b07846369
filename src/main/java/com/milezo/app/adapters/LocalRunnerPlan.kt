/*
 * Records the chosen runner with its kind, model and delegate, whether a step-down applied, and
 * the reason.
 */
package com.milezo.app.adapters

data class LocalRunnerPlan(
    val runner: LocalInferenceRunner,
    val kind: LocalRunnerKind,
    val model: QuantizedMicroModel,
    val delegate: AcceleratorDelegate,
    val stepDownApplied: Boolean,
    val reason: String
)
