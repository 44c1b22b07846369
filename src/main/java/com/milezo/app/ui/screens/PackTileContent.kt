/*
 * Builds one surface-toned tile from the profile in the vault state. A header row with the
 * overline and verification badge comes first, then optional city and bio lines, then passkey
 * fingerprint and hash lines. Each optional line appears only when its string is not blank, so a
 * profile with blank fields shows just the header. Colours come from the palette passed as c,
 * while text styles come from MeuTheme.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

// Profile tile: verification badge, city/bio, passkey fingerprint and profile hash.
@Composable
internal fun ColumnScope.PackTileContent(
    state: MeuVaultState,
    c: MeuColors,
) {
    MeuPackTile(
        tone = MeuPackTileTone.SURFACE,
    ) {
        // Full width with SpaceBetween keeps the overline at the left edge and the badge at the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MeuOverline(
                "HARDWARE PASSKEY PROOF",
            )
            // The one verified flag drives both fields: true gives "Verified" with VERIFIED_GOLD,
            // and false gives "Unverified" with NEUTRAL.
            MeuBadge(
                label = if (state.profile.verified) "Verified" else "Unverified",
                tone = if (state.profile.verified) MeuBadgeTone.VERIFIED_GOLD else MeuBadgeTone.NEUTRAL,
            )
        }

        // The outer check keeps the 6dp gap from appearing when neither line will render. For
        // example, a blank city with a non-blank bio gives the gap plus the bio only.
        if (state.profile.city.isNotBlank() || state.profile.bio.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            if (state.profile.city.isNotBlank()) {
                Text(
                    text = state.profile.city,
                    style = MeuTheme.type.labelM,
                    color = c.textPrimary,
                )
            }
            if (state.profile.bio.isNotBlank()) {
                Text(
                    text = state.profile.bio,
                    style = MeuTheme.type.bodyS,
                    color = c.textSecondary,
                )
            }
        }

        // This 8dp gap is drawn even when both the fingerprint and the hash are blank.
        Spacer(modifier = Modifier.height(8.dp))
        // isNotBlank treats whitespace-only values as absent, just like empty ones.
        if (state.profile.passkeyFingerprint.isNotBlank()) {
            Text(
                text = "PASSKEY \u00b7 ${state.profile.passkeyFingerprint}",
                style = MeuTheme.type.monoS,
                color = c.goldText,
            )
        }
        if (state.profile.profileHash.isNotBlank()) {
            // The 3dp gap sits inside the check, so it only separates the hash lines when they are
            // shown.
            Spacer(modifier = Modifier.height(3.dp))
            // The shortened form from MeuPasskeyCrypto.shortHashPreview goes in the larger mono
            // style, and the full hash follows below it in the smaller style.
            Text(
                text = "SHA-256 \u00b7 ${MeuPasskeyCrypto.shortHashPreview(state.profile.profileHash)}",
                style = MeuTheme.type.monoM,
                color = c.textPrimary,
            )
            Text(
                text = state.profile.profileHash,
                style = MeuTheme.type.monoS,
                color = c.textTertiary,
            )
        }
    }
}
