/*
 * Checks the stored session by calling fetchMe with the cloud URL and session token from the vault
 * settings, then turns the outcome into a feedback pair of success flag and message. Only a
 * success saves the returned data as the authenticated session. Canceled and failed outcomes leave
 * stored data alone and show their own message.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.PasskeyOutcome

/** Verifies the current session against the cloud server and reports the result. */
internal suspend fun refreshAccount(
    vaultState: MeuVaultState,
    repository: MeuRepository,
    accountFeedback: MutableState<Pair<Boolean, String>?>,
    refreshingAccount: MutableState<Boolean>
) {
    val outcome = MeuPasskeyManager.fetchMe(vaultState.settings.cloudUrl, vaultState.settings.sessionToken)
    when (outcome) {
        is PasskeyOutcome.Success -> {
            // The session is saved before feedback is set, so the success message appears only
            // after saving returns.
            repository.saveAuthenticatedSession(outcome.data)
            accountFeedback.value = true to "Session & profile verified live on MEU server."
        }
        is PasskeyOutcome.Canceled -> {
            accountFeedback.value = false to outcome.message
        }
        is PasskeyOutcome.Failure -> {
            accountFeedback.value = false to outcome.message
        }
    }
    // Runs after every outcome branch, but an exception from fetchMe or saveAuthenticatedSession
    // skips it and leaves the flag set.
    refreshingAccount.value = false
}
