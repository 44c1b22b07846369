/*
 * Sends the edited profile to the server through MeuPasskeyManager and stores the verified profile
 * and the card locally only when the server accepts it. The form fields arrive as Compose
 * MutableState holders, so their current values are read at call time. Results go back into the UI
 * state passed in: feedback text, the syncing flag, the edit sheet's visibility and an error
 * message. As a suspend function it must run inside a coroutine.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milezo.app.data.CardEntity
import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.PasskeyOutcome

internal suspend fun saveCardProfile(
    state: MeuVaultState,
    normHandle: String,
    repo: MeuRepository,
    updatedCard: CardEntity,
    fullName: MutableState<String>,
    role: MutableState<String>,
    city: MutableState<String>,
    bio: MutableState<String>,
    lookingFor: MutableState<String>,
    offering: MutableState<String>,
    company: MutableState<String>,
    importFeedback: MutableState<Pair<Boolean, String>?>,
    syncingCard: MutableState<Boolean>,
    showEditSheet: MutableState<Boolean>,
    editError: MutableState<String?>,
) {
    when (
        val outcome = MeuPasskeyManager.saveProfileToServer(
            cloudUrl = state.settings.cloudUrl,
            sessionToken = state.settings.sessionToken,
            accountId = state.profile.accountId,
            // Fall back to the last used credential when the profile has none
            credentialId = state.profile.credentialId.ifBlank { state.settings.lastCredentialId },
            fullName = fullName.value,
            handle = normHandle,
            role = role.value,
            city = city.value,
            bio = bio.value,
            lookingFor = lookingFor.value,
            offering = offering.value,
            modules = state.enabledModules.map { it.id },
            company = company.value,
        )
    ) {
        is PasskeyOutcome.Success -> {
            // The server's sync result is saved before the card, so the card is written only after
            // its verified profile data is stored.
            repo.saveVerifiedProfile(
                syncResult = outcome.data,
                company = company.value,
            )
            repo.saveCard(updatedCard)
            // The quoted hash is the one the server returned in outcome.data, not one computed on
            // the device.
            importFeedback.value = true to "Card & profile hash verified (${MeuPasskeyCrypto.shortHashPreview(outcome.data.profileHash)})."
            syncingCard.value = false
            // Only success closes the sheet; in the other two branches it stays open with
            // editError set.
            showEditSheet.value = false
        }
        is PasskeyOutcome.Canceled -> {
            // Canceled and Failure take the same path: neither touches the repository or
            // importFeedback, and both clear the syncing flag.
            syncingCard.value = false
            editError.value = outcome.message
        }
        is PasskeyOutcome.Failure -> {
            syncingCard.value = false
            editError.value = outcome.message
        }
    }
}
