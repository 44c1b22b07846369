/*
 * Draws a sunken tile with the live profile hash. A header row pairs a label with a status badge,
 * a mono line shows a short preview of the hash, and the full hash sits below in a smaller, dimmer
 * style. The badge turns gold only when the profile validation passes and the handle has been
 * confirmed available.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.data.ProfileValidationResult
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
fun ColumnScope.OnboardingHashTile(
    liveProfileHash: String,
    c: MeuColors,
    validation: ProfileValidationResult,
    handleConfirmedAvailable: Boolean,
) {
        MeuPackTile(tone = MeuPackTileTone.SUNKEN) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeuOverline("LIVE PROFILE HASH")
                MeuBadge(
                    label =
                        if (validation.isValid && handleConfirmedAvailable) {
                            "Ready to verify"
                        } else {
                            "SHA-256"
                        },
                    tone =
                        if (validation.isValid && handleConfirmedAvailable) {
                            MeuBadgeTone.VERIFIED_GOLD
                        } else {
                            MeuBadgeTone.NEUTRAL
                        },
                )
            }
            Spacer(Modifier.height(6.dp))
            // The preview is built from the same liveProfileHash string that is printed in full
            // below, so both lines always show the same value.
            Text(
                "SHA-256 · ${MeuPasskeyCrypto.shortHashPreview(liveProfileHash)}",
                style = MeuTheme.type.monoM,
                color = c.textPrimary,
            )
            Spacer(Modifier.height(4.dp))
            // The full hash uses the smaller mono style and the tertiary color, so the preview
            // line above stays the prominent one.
            Text(liveProfileHash, style = MeuTheme.type.monoS, color = c.textTertiary)
        }
}
