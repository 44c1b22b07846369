/*
 * Renders the body of a settings sheet into a caller-supplied ColumnScope: an identity header
 * drawn over a silk backdrop, then a tile of settings rows and account actions. The caller owns
 * three MutableState values: refreshingAccount, signingOut and accountFeedback. Labels read them,
 * and coroutines launched on the given scope write them, so each change triggers recomposition and
 * shows progress or results. Refresh and remote backup share refreshingAccount as a busy flag, so
 * one blocks the other, and all actions report through the single accountFeedback slot. Sign-out
 * clears the session through the repository, then calls onDismiss.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuSilkBackdrop
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything one sheet render needs. The MutableState parameters are shared with the caller,
 * so their values survive this object being rebuilt and can be observed outside the sheet.
 */
internal class SettingsSheetContent(
    private val state: MeuVaultState,
    private val localHardwareKeyPresent: Boolean,
    private val colors: MeuColors,
    private val scope: CoroutineScope,
    private val repo: MeuRepository,
    private val onDismiss: () -> Unit,
    private val refreshingAccount: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val accountFeedback: MutableState<Pair<Boolean, String>?>
) {
    @Composable
    fun invoke(receiver: ColumnScope) {
        with(receiver) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // matchParentSize sizes the backdrop to the Box after the Column has measured, so
                // the backdrop fills the header without adding height of its own.
                MeuSilkBackdrop(
                    modifier = Modifier.matchParentSize(),
                    opacity = 0.85f
                )
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MeuOverline(text = "VERIFIED ACCOUNT", color = MeuDesignTokens.GOLD_400)
                        // The badge depends only on localHardwareKeyPresent, not on anything in
                        // state.
                        MeuBadge(
                            text = if (localHardwareKeyPresent) "Hardware Key" else "Passkey",
                            tone = MeuBadgeTone.VERIFIED_GOLD
                        )
                    }
                    // ifBlank also catches whitespace-only names, so "  " shows the fallback.
                    Text(
                        text = state.profile.name.ifBlank { "MEU Member" },
                        style = MeuTheme.type.headlineM,
                        color = MeuDesignTokens.STONE_100
                    )
                    // Example: handle "ana" or "@ana" with city "Lisbon" gives "@ana · Lisbon". A
                    // blank handle with city "Porto" gives "Porto". Both blank gives an empty
                    // string.
                    val identity = listOfNotNull(
                        state.profile.handle.takeIf { it.isNotBlank() }?.let { "@${it.removePrefix("@")}" },
                        state.profile.city.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    // When both handle and city are blank, the identity line is omitted entirely
                    // instead of leaving an empty Text.
                    if (identity.isNotBlank()) {
                        Text(
                            text = identity,
                            style = MeuTheme.type.bodyS,
                            color = MeuDesignTokens.FOREST_200
                        )
                    }
                }
            }
        }
        MeuPackTile(
            tone = MeuPackTileTone.SURFACE
        ) { innerModifier ->
            with(receiver) {
                Column(
                    modifier = innerModifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Language, SectionLabel inline with LanguageSelector.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionLabel("Language", colors)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the selector whatever width is left after the label and
                        // the 12.dp spacer.
                        Box(modifier = Modifier.weight(1f)) {
                            LanguageSelector(colors)
                        }
                    }
                    SoftDivider(colors)
                    // Qubic Connect.
                    MeuConnectRow(
                        label = "Qubic Connect",
                        value = state.profile.qubicWalletAddress.ifBlank { "Link Qubic wallet" },
                        colors = colors,
                        onClick = { }
                    )
                    SoftDivider(colors)
                    // Export Backup.
                    MeuSettingsRow(
                        label = "Export Backup",
                        hint = "Download signed snapshot",
                        colors = colors,
                        onClick = { repo.exportBackup() }
                    )
                    SoftDivider(colors)
                    // Data & Sync.
                    MeuSettingsRow(
                        label = "Data & Sync",
                        colors = colors,
                        onClick = { }
                    )
                    SoftDivider(colors)
                    // Support.
                    MeuSettingsRow(
                        label = "Support",
                        colors = colors,
                        onClick = { }
                    )
                    SoftDivider(colors)
                    // While the flag is set, the label reads "Refreshing…" and taps do nothing
                    // because of the guard below. The row itself is never disabled.
                    MeuSettingsRow(
                        label = if (refreshingAccount.value) "Refreshing…" else "Refresh account",
                        hint = "Retry profile and MEU Points",
                        colors = colors,
                        onClick = {
                            if (!refreshingAccount.value) {
                                // The flag is set synchronously, before the coroutine starts, so a
                                // second tap in the same frame already sees it. Clearing feedback
                                // hides any message left from an earlier action.
                                refreshingAccount.value = true
                                accountFeedback.value = null
                                scope.launch {
                                    // The Result chain handles both outcomes, and also runs after
                                    // either branch, so the busy flag is reset whether the refresh
                                    // succeeded or failed.
                                    repo.refreshRemoteAccount()
                                        .onSuccess {
                                            // The pair's first element is an isError flag. false
                                            // here means the text is shown in the success colour.
                                            accountFeedback.value = false to "Account refreshed. MEU Points: ${it.meuPoints.format()}"
                                        }
                                        .onFailure { error ->
                                            accountFeedback.value = true to (error.message ?: "Could not refresh account.")
                                        }
                                        .also { refreshingAccount.value = false }
                                }
                            }
                        }
                    )
                    // The backup button exists only in remote backup mode. Outside that mode, no
                    // backup action is offered in this sheet.
                    if (state.remoteBackupMode) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            // This button checks and sets the same refreshingAccount flag as the
                            // refresh row. It is disabled while either action runs, and its label
                            // reads "Backing up…" even when a refresh set the flag.
                            TextButton(
                                onClick = {
                                    if (!refreshingAccount.value) {
                                        refreshingAccount.value = true
                                        accountFeedback.value = null
                                        scope.launch {
                                            // The salt from ensureVaultKeyLoaded is passed
                                            // straight to backupRemoteNow. The nested call runs
                                            // inside onSuccess, so the trailing also resets the
                                            // flag only after the backup attempt has returned. A
                                            // key-load failure without a message reports "Guest
                                            // backup cannot run."
                                            repo.ensureVaultKeyLoaded()
                                                .onSuccess { salt ->
                                                    repo.backupRemoteNow(salt)
                                                        .onSuccess { accountFeedback.value = false to "Backup completed." }
                                                        .onFailure { error -> accountFeedback.value = true to (error.message ?: "Backup failed.") }
                                                }
                                                .onFailure { error -> accountFeedback.value = true to (error.message ?: "Guest backup cannot run.") }
                                                .also { refreshingAccount.value = false }
                                        }
                                    }
                                },
                                enabled = !refreshingAccount.value
                            ) {
                                // ActionLabel is recomposed with each flag change, so its text
                                // tracks the shared busy state.
                                ActionLabel(if (refreshingAccount.value) "Backing up…" else "Backup now", colors)
                            }
                        }
                    }
                    // A null value shows nothing. Otherwise the pair is destructured, and isError
                    // picks rose for errors or sage for success.
                    accountFeedback.value?.let { (isError, message) ->
                        Text(
                            text = message,
                            style = MeuTheme.type.meta,
                            color = if (isError) colors.rose else colors.sage
                        )
                    }
                    SoftDivider(colors)
                    // Sign-out action (filled pill, last).
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.goldDeep,
                            contentColor = colors.bg,
                        ),
                        enabled = !signingOut.value,
                        onClick = {
                            signingOut.value = true
                            accountFeedback.value = null
                            scope.launch {
                                // With a remote session, sign-out goes through logoutAndLock. If
                                // that fails, the session is cleared locally, and the message
                                // still uses the non-error colour while it includes the network
                                // reason.
                                if (state.remoteSession) {
                                    repo.logoutAndLock()
                                        .onSuccess { accountFeedback.value = false to "Signed out at MEU Core." }
                                        .onFailure { error ->
                                            repo.clearSession()
                                            // The message falls back to "request failed." when the
                                            // error carries no message.
                                            accountFeedback.value = false to "Signed out on this phone. Core logout needs network: ${error.message ?: "request failed."}"
                                        }
                                } else {
                                    // With no remote session, no network call is made: the session
                                    // is cleared first, then the vault is locked.
                                    repo.clearSession()
                                    repo.lockNow()
                                    accountFeedback.value = false to "Signed out on this phone."
                                }
                                // Both paths reach these two lines inside the coroutine. The sheet
                                // stays open with "Signing out…" and a disabled button until the
                                // repository calls return, and then it is dismissed.
                                signingOut.value = false
                                onDismiss()
                            }
                        }
                    ) {
                        // The label follows signingOut. Repeat taps are blocked only by enabled =
                        // !signingOut.value, because onClick has no guard of its own.
                        Text(
                            text = if (signingOut.value) "Signing out…" else "Sign out on this phone",
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
