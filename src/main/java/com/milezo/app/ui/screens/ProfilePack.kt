/*
 * Wraps the profile editing content in a surface-toned pack tile and forwards every argument
 * unchanged to SettingsProfileContent. The field values, saving flag and feedback live in
 * MutableState objects owned by the caller, so they persist across recompositions of this tile.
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

@Composable
internal fun ColumnScope.ProfilePack(
    state: MeuVaultState,
    profHandle: MutableState<String>,
    profName: MutableState<String>,
    profRole: MutableState<String>,
    profCity: MutableState<String>,
    profBio: MutableState<String>,
    profCompany: MutableState<String>,
    profLooking: MutableState<String>,
    profOffering: MutableState<String>,
    c: MeuColors,
    scope: CoroutineScope,
    repo: MeuRepository,
    profileFeedback: MutableState<Pair<Boolean, String>?>,
    profileSaving: MutableState<Boolean>,
) {
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        // Arguments are passed by position and eight of them are MutableState<String>, so
        // reordering them here would still compile while mixing up the fields.
        SettingsProfileContent(state, profHandle, profName, profRole, profCity, profBio, profCompany, profLooking, profOffering, c, scope, repo, profileFeedback, profileSaving)
    }
}
