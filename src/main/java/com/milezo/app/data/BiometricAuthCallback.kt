/*
 * Turns the platform biometric prompt's callbacks into a single resumption of the suspended gate
 * continuation. Every terminal callback checks that the continuation is still active before
 * resuming it. Errors fall into three groups: user cancellation, missing or unusable device
 * biometrics (reported as a fallback), and any other error, which is reported as Canceled with the
 * system text.
 */
package com.milezo.app.data

import android.hardware.biometrics.BiometricPrompt
import com.milezo.app.data.MeuPasskeyManager.BiometricGateResult
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the gate [CancellableContinuation] with the typed biometric outcome.
 */
internal class BiometricAuthCallback(
    private val cont: CancellableContinuation<BiometricGateResult>
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // A continuation can be resumed only once, and a second resume would throw, so late or
        // repeated callbacks are dropped here.
        if (!cont.isActive) return
        when (errorCode) {
            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
            13 /* negative button */ -> {
                cont.resume(BiometricGateResult.Canceled("Verification canceled."))
            }
            // These device-capability errors produce UnavailableFallback, a result distinct from a
            // user cancellation.
            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT,
            BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL -> {
                cont.resume(BiometricGateResult.UnavailableFallback("Device biometric unavailable \u2014 signed with Android Keystore hardware key."))
            }
            else -> {
                // Blank system text is replaced, so an errString of "  " yields "Biometric
                // verification was not completed."
                val msg = errString.toString().trim().ifBlank { "Biometric verification was not completed." }
                cont.resume(BiometricGateResult.Canceled(msg))
            }
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (cont.isActive) cont.resume(BiometricGateResult.Verified)
    }

    override fun onAuthenticationFailed() {
        // A single non-matching biometric is not terminal — the system prompt stays open for a retry.
    }
}
