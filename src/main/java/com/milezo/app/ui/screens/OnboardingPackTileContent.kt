/*
 * Displays the caller's live name, role and city states next to a handle and hash fixed at
 * construction, giving a read-only preview of what the seal covers.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

// `MeuPack` content: a surface `MeuPackTile` with the profile-seal
// summary — OVERLINE, trimmed full name with the handle, the
// role-and-city line and a short SHA-256 preview of the live
// profile hash. No state writes live in here.
internal class OnboardingPackTileContent(
    private val normalizedHandle: String,
    private val colors: MeuColors,
    private val liveProfileHash: String,
    private val fullName: MutableState<String>,
    private val role: MutableState<String>,
    private val city: MutableState<String>,
) {
    /**
     * Reading fullName, role and city here means edits elsewhere recompose the summary, while
     * normalizedHandle and liveProfileHash only change when a new instance is built.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {

        MeuPackTile(tone = MeuPackTileTone.SURFACE) {
            MeuOverline(text = "PROFILE SEAL SUMMARY")
            Spacer(Modifier.height(6.dp))
            // Trimming affects display only: a name of "  night owl " with handle owl shows as
            // "night owl · @owl", and the state keeps its spaces.
            Text(
                "${fullName.value.trim()} · @$normalizedHandle",
                color = colors.textPrimary,
                style = MeuTheme.type.titleS,
            )
            // The separator is always printed, so an empty role with city Lisbon shows " ·
            // Lisbon".
            Text(
                "${role.value.trim()} · ${city.value.trim()}",
                color = colors.textSecondary,
                style = MeuTheme.type.bodyS,
            )
            Spacer(Modifier.height(6.dp))
            // Only the preview from shortHashPreview is shown, never the full liveProfileHash
            // string.
            Text(
                "SHA-256 · ${MeuPasskeyCrypto.shortHashPreview(liveProfileHash)}",
                color = colors.goldText,
                style = MeuTheme.type.monoS,
            )
        }
    }
}
