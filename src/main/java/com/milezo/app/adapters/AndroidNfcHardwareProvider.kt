/*
 * Maps an optional NfcAdapter to a hardware state: null is UNSUPPORTED, present but switched off
 * is DISABLED, otherwise READY.
 */
package com.milezo.app.adapters

import android.nfc.NfcAdapter

class AndroidNfcHardwareProvider(private val nfcAdapter: NfcAdapter?) : NfcHardwareProvider {
    override fun hardwareState(): NfcHardwareState {
        return when {
            nfcAdapter == null -> NfcHardwareState.UNSUPPORTED
            !nfcAdapter.isEnabled -> NfcHardwareState.DISABLED
            else -> NfcHardwareState.READY
        }
    }
}
