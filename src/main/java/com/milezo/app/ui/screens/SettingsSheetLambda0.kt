/*
 * A no-argument callable that holds the coroutine scope, the two account UI states, the vault
 * state and the repository, and on each invoke hands them to
 * SettingsSheetAccountActions.signInAccount and returns its result.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import kotlinx.coroutines.CoroutineScope

internal class SettingsSheetLambda0(
    private val scope: CoroutineScope,
    private val accountFeedback: MutableState<Pair<Boolean, String>>,
    private val refreshingAccount: MutableState<Boolean>,
    private val vaultState: MeuVaultState,
    private val repository: MeuRepository,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The same MutableState references are passed through, so any values signInAccount writes
        // to them are the ones the caller reads.
        return SettingsSheetAccountActions.signInAccount(
            scope,
            accountFeedback,
            refreshingAccount,
            vaultState,
            repository
        )
    }
}
