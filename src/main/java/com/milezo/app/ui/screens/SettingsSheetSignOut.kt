/*
 * Logs out on the server with the stored URL and token, clears local state through the repository,
 * resets the signing-out flag, then calls onDismiss.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState

/** Perform the actual server-side + local logout. */
internal suspend fun signOutAccount(
    vaultState: MeuVaultState,
    repository: MeuRepository,
    onDismiss: () -> Unit,
    signingOut: MutableState<Boolean>
) {
    // The logout result is not read, so local sign-out goes ahead whatever it returns. A throw
    // here skips every later step.
    MeuPasskeyManager.logout(vaultState.settings.cloudUrl, vaultState.settings.sessionToken)
    repository.signOut()
    signingOut.value = false
    onDismiss()
}
