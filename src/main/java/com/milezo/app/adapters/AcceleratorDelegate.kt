/*
 * Hardware backends for local inference; each label appears in runner plan reasons and accelerator
 * text.
 */
package com.milezo.app.adapters

enum class AcceleratorDelegate(val label: String) {
    NPU("NPU (Qualcomm QNN / MediaTek NeuroPilot)"),
    GPU_OPENCL("OpenCL GPU"),
    GPU_VULKAN("Vulkan GPU"),
    CPU_KLEIDIAI_XNNPACK("ARM KleidiAI / XNNPACK CPU"),
    AICORE_SYSTEM("Android AICore System NPU");
}
