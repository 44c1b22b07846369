/*
 * Availability of the host NFC adapter, as returned by NfcHardwareProvider.hardwareState.
 */
package com.milezo.app.adapters

enum class NfcHardwareState {
    READY,
    DISABLED,
    UNSUPPORTED
}
