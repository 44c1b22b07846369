/*
 * Chooses a local inference runner, model and accelerator from RAM, thermal state, foreground
 * status and hardware flags, and returns them as a LocalRunnerPlan with a readable reason.
 * selectRunner runs early-return checks in a fixed order: user-loaded GGUF, CRITICAL thermal, RAM
 * at or below 3072 MB, SEVERE thermal, the foreground AICore path, then a default LiteRT-LM plan.
 * Each branch relies on every earlier condition being false, so moving a check changes which model
 * a device receives. Nothing is kept between calls.
 */
package com.milezo.app.adapters

object DeviceThermalAndRamPlanner {
    /**
     * ramMb is in megabytes; with the defaults, a caller passing only the first five arguments
     * never reaches the AICore path and is treated as having a Vulkan GPU.
     */
    fun selectRunner(
        ramMb: Int,
        hasQualcommOrMediaTekNpu: Boolean,
        inForeground: Boolean,
        thermalStatus: ThermalState,
        customGgufLoaded: Boolean,
        aiCoreAvailable: Boolean = false,
        preferToolRouter: Boolean = false,
        hasVulkanGpu: Boolean = true
    ): LocalRunnerPlan {
        // Only read when writing the default plan's reason; earlier branches pass inForeground
        // directly.
        val isBackground = !inForeground

        // 1. Check for loaded custom GGUF model (embedded llama.cpp)
        if (customGgufLoaded) {
            val isLowRam = ramMb <= 3072
            // isCritical also covers SEVERE; it blocks Vulkan and marks the plan as stepped down.
            val isCritical = thermalStatus == ThermalState.SEVERE || thermalStatus == ThermalState.CRITICAL

            // CRITICAL or low RAM wins over SEVERE: 3072 MB at NOMINAL gives GEMMA3_270M_GGUF,
            // 4096 MB at SEVERE gives SMOLLM2_360M_GGUF, 4096 MB at NOMINAL gives QWEN3_0_6B_GGUF.
            val selectedModel = when {
                thermalStatus == ThermalState.CRITICAL || isLowRam -> MobileLocalModelCatalog.GEMMA3_270M_GGUF
                thermalStatus == ThermalState.SEVERE -> MobileLocalModelCatalog.SMOLLM2_360M_GGUF
                else -> MobileLocalModelCatalog.QWEN3_0_6B_GGUF
            }

            // Select Vulkan GPU acceleration if available and memory/thermal headroom permits
            val selectedDelegate = if (!isLowRam && !isCritical && hasVulkanGpu && thermalStatus == ThermalState.NOMINAL) {
                // Vulkan needs NOMINAL thermal, so MODERATE falls to CPU; e.g. 4096 MB at MODERATE
                // runs QWEN3_0_6B_GGUF on CPU with stepDownApplied false, since isCritical only
                // covers SEVERE and CRITICAL.
                AcceleratorDelegate.GPU_VULKAN
            } else {
                AcceleratorDelegate.CPU_KLEIDIAI_XNNPACK
            }

            val runner = LlamaCppEmbeddedAdapter(
                model = selectedModel,
                delegate = selectedDelegate,
                ggufFilePresent = true,
                inForeground = inForeground
            )

            return LocalRunnerPlan(
                runner = runner,
                kind = LocalRunnerKind.LLAMA_CPP_EMBEDDED,
                model = selectedModel,
                delegate = selectedDelegate,
                stepDownApplied = isLowRam || isCritical,
                reason = if (isLowRam || isCritical) {
                    "BYO .gguf stepped down to ${selectedModel.displayName} on ${selectedDelegate.label} due to RAM ($ramMb MB) or thermal ($thermalStatus) limits."
                } else {
                    "Selected embedded llama.cpp (${selectedModel.displayName}) on ${selectedDelegate.label} for user-loaded .gguf."
                }
            )
        }

        // 2. Critical Thermal Throttling safety precedence
        if (thermalStatus == ThermalState.CRITICAL) {
            // Reached only without a custom GGUF; CRITICAL overrides RAM, so even a 12288 MB
            // device with an NPU gets the 270M model on CPU.
            val selectedModel = MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
            val selectedDelegate = AcceleratorDelegate.CPU_KLEIDIAI_XNNPACK
            // A 1024-token KV cache, half the 2048 used under SEVERE thermal.
            val runner = LiteRtLmEngineAdapter(
                model = selectedModel,
                delegate = selectedDelegate,
                inForeground = inForeground,
                dynamicKvCacheTokens = 1024 // Reduced KV cache
            )
            return LocalRunnerPlan(
                runner = runner,
                kind = LocalRunnerKind.LITERT_LM,
                model = selectedModel,
                delegate = selectedDelegate,
                stepDownApplied = true,
                reason = "CRITICAL thermal throttling: stepped down to ${selectedModel.displayName} (~${selectedModel.estimatedResidentSizeMegabytes} MB) on CPU KleidiAI with reduced KV cache."
            )
        }

        // 3. Strict Low-RAM posture; ≤3072 MB always selects 270M.
        if (ramMb <= 3072) {
            // Thermal is not CRITICAL here. Tool-router preference or an NPU picks
            // FUNCTION_GEMMA_270M_INT4; only other devices get GEMMA3_270M_GGUF.
            val selectedModel = when {
                preferToolRouter -> MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
                hasQualcommOrMediaTekNpu -> MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
                else -> MobileLocalModelCatalog.GEMMA3_270M_GGUF
            }
            val selectedDelegate = AcceleratorDelegate.CPU_KLEIDIAI_XNNPACK
            // The adapter follows the chosen model's package extension, and the plan's kind is
            // copied from the runner so the two always agree.
            val runner = if (selectedModel.packageExtension == ".litertlm") {
                LiteRtLmEngineAdapter(
                    model = selectedModel,
                    delegate = selectedDelegate,
                    inForeground = inForeground,
                    dynamicKvCacheTokens = 1024
                )
            } else {
                LlamaCppEmbeddedAdapter(
                    model = selectedModel,
                    delegate = selectedDelegate,
                    ggufFilePresent = true,
                    inForeground = inForeground
                )
            }
            return LocalRunnerPlan(
                runner = runner,
                kind = runner.kind,
                model = selectedModel,
                delegate = selectedDelegate,
                stepDownApplied = true,
                reason = "Low-RAM device (${ramMb} MB <= 3072 MB, B19): selected ${selectedModel.displayName} (~${selectedModel.estimatedResidentSizeMegabytes} MB) on ${selectedDelegate.label}."
            )
        }

        // 4. Severe Thermal Throttling step down to a smaller INT4 model or the 270M tool router on CPU
        if (thermalStatus == ThermalState.SEVERE) {
            // RAM is above 3072 MB here: 4096 MB picks FUNCTION_GEMMA_270M_INT4, 6144 MB picks
            // QWEN3_0_6B_INT4 unless the tool router is preferred.
            val selectedModel = when {
                preferToolRouter -> MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
                ramMb >= 6144 -> MobileLocalModelCatalog.QWEN3_0_6B_INT4
                else -> MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
            }
            val selectedDelegate = AcceleratorDelegate.CPU_KLEIDIAI_XNNPACK
            val runner = LiteRtLmEngineAdapter(
                model = selectedModel,
                delegate = selectedDelegate,
                inForeground = inForeground,
                dynamicKvCacheTokens = 2048
            )
            return LocalRunnerPlan(
                runner = runner,
                kind = LocalRunnerKind.LITERT_LM,
                model = selectedModel,
                delegate = selectedDelegate,
                stepDownApplied = true,
                reason = "SEVERE thermal throttling: stepped down to ${selectedModel.displayName} (~${selectedModel.estimatedResidentSizeMegabytes} MB) on CPU KleidiAI."
            )
        }

        // 5. High-RAM + AICore + foreground fast-path
        if (inForeground && aiCoreAvailable && !hasQualcommOrMediaTekNpu && !preferToolRouter &&
            thermalStatus == ThermalState.NOMINAL && ramMb >= 6144
        ) {
            // Reached only when thermal is not CRITICAL or SEVERE and RAM exceeds 3072 MB; NPU
            // devices skip this path even at NOMINAL and get the NPU delegate below.
            val runner = GeminiNanoForegroundAdapter(
                inForeground = true,
                aiCoreReady = true
            )
            return LocalRunnerPlan(
                runner = runner,
                kind = LocalRunnerKind.GEMINI_NANO_AICORE,
                model = runner.model,
                delegate = AcceleratorDelegate.AICORE_SYSTEM,
                stepDownApplied = false,
                reason = "Foreground session with AICore ready: using zero-download Gemini Nano fast path."
            )
        }

        // 6. Default High-RAM device (>3 GB): LiteRT-LM with device acceleration
        val isModerate = thermalStatus == ThermalState.MODERATE

        // Thermal here is anything but SEVERE or CRITICAL. Without tool-router preference: 8192 MB
        // NOMINAL gives GEMMA4_E2B_INT4, 8192 MB MODERATE or 6144 MB NOMINAL gives GEMMA3_1B_INT4,
        // 6144 MB MODERATE gives QWEN3_0_6B_INT4.
        val selectedModel = when {
            preferToolRouter -> MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4
            ramMb >= 8192 && !isModerate -> MobileLocalModelCatalog.GEMMA4_E2B_INT4
            ramMb >= 6144 && !isModerate -> MobileLocalModelCatalog.GEMMA3_1B_INT4
            ramMb >= 8192 && isModerate -> MobileLocalModelCatalog.GEMMA3_1B_INT4
            else -> MobileLocalModelCatalog.QWEN3_0_6B_INT4
        }

        // An NPU is used unless MODERATE, which drops it to OpenCL; without an NPU, OpenCL needs
        // 6144 MB and non-MODERATE thermal, e.g. 4096 MB gets CPU.
        val selectedDelegate = when {
            hasQualcommOrMediaTekNpu && !isModerate -> AcceleratorDelegate.NPU
            hasQualcommOrMediaTekNpu && isModerate -> AcceleratorDelegate.GPU_OPENCL
            ramMb >= 6144 && !isModerate -> AcceleratorDelegate.GPU_OPENCL
            else -> AcceleratorDelegate.CPU_KLEIDIAI_XNNPACK
        }

        // No KV cache size is passed here, so the adapter's own default applies.
        val runner = LiteRtLmEngineAdapter(
            model = selectedModel,
            delegate = selectedDelegate,
            inForeground = inForeground
        )

        val reasonBuilder = StringBuilder()
        reasonBuilder.append("Selected LiteRT-LM (${selectedModel.displayName}, ~${selectedModel.estimatedResidentSizeMegabytes} MB) on ${selectedDelegate.label}")
        // Background runs can't take the AICore branch, which needs inForeground, so the reason
        // says Gemini Nano was skipped.
        if (isBackground) {
            reasonBuilder.append(" [background-safe; Gemini Nano skipped]")
        }
        if (isModerate) {
            reasonBuilder.append(" [stepped down for MODERATE thermal]")
        }
        reasonBuilder.append(".")

        // Only MODERATE counts as a step-down on this path, even when a small model was chosen,
        // e.g. 4096 MB at NOMINAL gets QWEN3_0_6B_INT4 with false.
        return LocalRunnerPlan(
            runner = runner,
            kind = LocalRunnerKind.LITERT_LM,
            model = selectedModel,
            delegate = selectedDelegate,
            stepDownApplied = isModerate,
            reason = reasonBuilder.toString()
        )
    }
}
