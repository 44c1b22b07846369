/*
 * Renders the account section of the settings sheet: the account identifiers that are present, a
 * Verify Session and a Sign Out button, and a one-line result message. The three MutableState
 * holders are passed in by the caller, and this code reads and writes them as shared flags and
 * feedback. Each button first sets its busy flag to true and clears the feedback, then starts a
 * coroutine on the given scope. That coroutine calls refreshAccount or signOutAccount and passes
 * the same holders along.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.launch

/**
 * Account-info Column inside [SettingsSheet]: account identifiers, the
 * session buttons and the feedback line of the last account action.
 */
internal class SettingsSheetColumnContent(
    private val state: MeuVaultState,
    private val colors: MeuColors,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.milezo.app.data.MeuRepository,
    private val onDismiss: () -> Unit,
    private val refreshingAccount: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val accountFeedback: MutableState<Pair<Boolean, String>?>,
) {
    /**
     * As an operator, an instance can be called like a function inside the sheet's composition.
     * Recomposition follows the MutableState values it reads.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each identifier block appears only when its value is not blank, so an empty profile
            // shows no identifiers, just the buttons.
            if (state.profile.accountId.isNotBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    MeuOverline("ACCOUNT ID")
                    Text(state.profile.accountId, color = colors.textPrimary, style = MeuTheme.type.monoS)
                }
            }
            if (state.profile.passkeyFingerprint.isNotBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    MeuOverline("PASSKEY FINGERPRINT")
                    Text(state.profile.passkeyFingerprint, color = colors.goldText, style = MeuTheme.type.monoS)
                }
            }
            if (state.profile.profileHash.isNotBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    MeuOverline("CANONICAL PROFILE HASH (SHA-256)")
                    Text(state.profile.profileHash, color = colors.textSecondary, style = MeuTheme.type.monoS)
                }
            }

            // Modifier.weight(1f) on both buttons splits the row's width equally between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Verify Session is disabled while either action is running or when there is no
                // valid session. For example, signingOut set to true greys it out.
                MeuButton(
                    label = if (refreshingAccount.value) "Syncing…" else "Verify Session",
                    onClick = {
                        refreshingAccount.value = true
                        accountFeedback.value = null
                        scope.launch {
                            val token = state.settings.sessionToken
                            val accountId = state.profile.accountId
                            // Exits early when the stored token or account id is null or blank. In
                            // that case this branch resets refreshingAccount itself, because
                            // refreshAccount is not called. For example, an empty token shows "No
                            // active session." in the failure colour.
                            if (token.isNullOrBlank() || accountId.isNullOrBlank()) {
                                accountFeedback.value = false to "No active session."
                                refreshingAccount.value = false
                                return@launch
                            }
                            // The live check stores the returned session and profile, reports
                            // the outcome and re-enables the button.
                            refreshAccount(state, repository, accountFeedback, refreshingAccount)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    variant = MeuButtonVariant.SECONDARY,
                    size = MeuButtonSize.SM,
                    enabled = !refreshingAccount.value && !signingOut.value && state.hasValidSession,
                )
                // Sign Out is disabled only while signing out, so it stays usable during a session
                // refresh and without a valid session.
                MeuButton(
                    label = if (signingOut.value) "Signing out…" else "Sign Out",
                    onClick = {
                        signingOut.value = true
                        accountFeedback.value = null
                        scope.launch {
                            // Logs out at the cloud, then ends the session on this phone and
                            // closes the sheet.
                            signOutAccount(state, repository, onDismiss, signingOut)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    variant = MeuButtonVariant.DANGER,
                    size = MeuButtonSize.SM,
                    enabled = !signingOut.value,
                )
            }

            // The pair is read as (success, message). True uses leafText and false uses clayText,
            // and a null value hides the line.
            accountFeedback.value?.let { (ok, msg) ->
                Text(
                    msg,
                    color = if (ok) colors.leafText else colors.clayText,
                    style = MeuTheme.type.bodyS,
                )
            }
        }
    }
}
