package com.milezo.app.adapters

/**
 * Chosen runner with its reasoning; the flag marks a thermal or RAM downgrade.
 */
data class LocalRunnerPlan(
    val runner: LocalInferenceRunner,
    val runnerKind: LocalRunnerKind,
    val model: QuantizedMicroModel,
    val accelerator: AcceleratorDelegate,
    val degradedDueToThermalOrRam: Boolean,
    val rationale: String
)
