package com.milezo.app.adapters

/**
 * Callers see the adapter only through this single query, so implementations can be swapped.
 */
interface NfcHardwareProvider {
    /**
     * READY / DISABLED / UNSUPPORTED for the host adapter.
     */
    fun hardwareState(): NfcHardwareState
}
