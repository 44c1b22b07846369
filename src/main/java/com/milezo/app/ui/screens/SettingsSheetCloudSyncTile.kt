/*
 * Places the cloud sync settings section inside a surface-toned pack tile. Every constructor
 * argument is passed through unchanged, so the tile and the inner column share the same state
 * objects, scope and repository. The tile's content lambda supplies the scope argument for the
 * column's invoke.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

import kotlinx.coroutines.CoroutineScope

// Settings sheet — cloud & model + messengers.
internal class SettingsSheetCloudSyncTile(
    private val c: MeuColors,
    private val llmProviderState: MutableState<String>,
    private val cloudUrlState: MutableState<String>,
    private val scope: CoroutineScope,
    private val llmApiKeyState: MutableState<String>,
    private val llmModelState: MutableState<String>,
    private val slackWorkspaceState: MutableState<String>,
    private val telegramHandleState: MutableState<String>,
    private val repo: MeuRepository,
    private val state: MeuVaultState,
    private val pingStatusState: MutableState<Pair<Boolean, String>?>,
    private val pingingState: MutableState<Boolean>,
    private val settingsSavedBannerState: MutableState<Boolean>
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // The lambda receiver this is handed to the column as its ColumnScope. A new column instance
    // is built on each recomposition; it holds only the passed references and no state of its own.
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        SettingsSheetCloudSyncColumn(
            c = c,
            llmProviderState = llmProviderState,
            cloudUrlState = cloudUrlState,
            scope = scope,
            llmApiKeyState = llmApiKeyState,
            llmModelState = llmModelState,
            slackWorkspaceState = slackWorkspaceState,
            telegramHandleState = telegramHandleState,
            repo = repo,
            state = state,
            pingStatusState = pingStatusState,
            pingingState = pingingState,
            settingsSavedBannerState = settingsSavedBannerState
        )(this)
    }
  }
}
