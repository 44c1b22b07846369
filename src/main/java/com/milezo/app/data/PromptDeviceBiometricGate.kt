/*
 * Decides whether a device lock or biometric prompt can be shown and, if so, suspends until the
 * user finishes it. The version checks come first: on Android R and later the
 * strong-biometric-or-credential query must succeed, on Q a failed biometric query only leads to a
 * fallback when no lock screen is set, and below Q a secure lock screen is required. When a check
 * fails the function returns UnavailableFallback with a note naming the reason; otherwise
 * BiometricPrompt runs and the callback object resumes the coroutine with its result.
 */
package com.milezo.app.data

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shows the device biometric / credential prompt, or returns
 * [MeuPasskeyManager.BiometricGateResult.UnavailableFallback] when no usable lock screen
 * or biometric is available.
 */
internal suspend fun promptDeviceBiometricGate(
    activity: Activity,
    title: String,
    subtitle: String
): MeuPasskeyManager.BiometricGateResult {

    val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing KeyguardManager counts as an unsecured device.
    val deviceSecured = km?.isDeviceSecure == true
    val fallbackNote = "Phone lock screen not configured — signed directly with Android Keystore hardware key."
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bm = activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // A missing BiometricManager is treated as unavailable hardware, which always leads to a
        // fallback below.
        val code = bm?.canAuthenticate(
            android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG or
                android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
        ) ?: android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
        if (code != android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS) {
            val note = if (!deviceSecured) {
                fallbackNote
            } else {
                when (code) {
                    android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                        "No biometric enrolled — signed directly with Android Keystore hardware key."
                    else ->
                        "Biometric prompt unavailable on this device — signed directly with Android Keystore hardware key."
                }
            }
            return MeuPasskeyManager.BiometricGateResult.UnavailableFallback(note)
        }
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        val bm = activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // On Q the prompt also accepts the device credential, so a secure lock screen alone is
        // enough to go on to the prompt.
        if (bm == null || bm.canAuthenticate() != android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS) {
            if (!deviceSecured) {
                return MeuPasskeyManager.BiometricGateResult.UnavailableFallback(fallbackNote)
            }
        }
    } else {
        if (!deviceSecured) {
            return MeuPasskeyManager.BiometricGateResult.UnavailableFallback(fallbackNote)
        }
    }

    return suspendCancellableCoroutine { cont ->

        val cancelSignal = CancellationSignal()
        // The same signal is handed to the prompt and to the handler that runs if the coroutine is
        // cancelled.
        cont.invokeOnCancellation(BiometricCancelHandler(cancelSignal))

        val callback = BiometricAuthCallback(cont)

        try {
            val builder = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                builder.setDeviceCredentialAllowed(true)
            } else {
                // Below Q a BiometricPrompt cannot be built without a negative button, and its
                // click listener is given the continuation.
                builder.setNegativeButton(
                    "Cancel",
                    activity.mainExecutor,
                    CancelClickListener(cont)
                )
            }

            builder.build().authenticate(cancelSignal, activity.mainExecutor, callback)
        } catch (e: Exception) {
            // The callback may already have resumed, or the coroutine been cancelled, and resuming
            // a continuation twice throws.
            if (cont.isActive) {
                cont.resume(
                    MeuPasskeyManager.BiometricGateResult.UnavailableFallback(
                        "Biometric prompt unsupported on this ROM — signed with Android Keystore hardware key."
                    )
                )
            }
        }
    }
}
