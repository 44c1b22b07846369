package com.milezo.app.ui

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyAuthResult
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

// Test support shared by the tests that go through the passkey and the cloud replacement: waiting
// as the phone would, running a passkey call off the main thread, and signing a user in.

// Waits with the main looper running, touching the fingerprint sensor whenever the biometric
// prompt is up.
fun ComposeTestRule.waitOnPhone(condition: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (ShadowBiometricPrompt.getCurrentPrompt() != null) passBiometricPrompt()
    condition()
}

// Passes the biometric prompt that is up; the phone's system records the unlock for the Keystore.
fun passBiometricPrompt() {
    AndroidKeyStoreStandIn.userAuthenticatedAtMs = System.currentTimeMillis()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
}

// Runs off the main thread while the main looper keeps turning (the passkey's biometric gate hops
// to it), and returns the result or throws the failure.
fun <T> ComposeTestRule.await(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
    waitOnPhone { result != null }
    return result!!.getOrThrow()
}

// Registers a passkey with the cloud and publishes a complete profile under [handle], as
// onboarding leaves a user; [repo] keeps the session and the verified profile.
fun ComposeTestRule.signIn(activity: Activity, repo: MeuRepository, cloudUrl: String, handle: String): PasskeyAuthResult {
    val auth = (await { MeuPasskeyManager.registerPasskey(activity, cloudUrl) } as PasskeyOutcome.Success).data
    repo.saveAuthenticatedSession(auth)
    val sync = await {
        MeuPasskeyManager.saveProfileToServer(
            cloudUrl, auth.sessionToken, auth.accountId, auth.credentialId,
            "Ana Lima", handle, "Product designer", "Lisbon", "Morning runner, building local-first tools.",
        )
    }
    repo.saveVerifiedProfile((sync as PasskeyOutcome.Success).data, completeOnboardingFlow = true)
    return auth
}
