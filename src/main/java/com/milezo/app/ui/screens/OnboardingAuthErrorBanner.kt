/*
 * Shows the shared auth error message inside a clay-toned pack tile, and renders nothing while the
 * error state is null. It is an extension on AnimatedVisibilityScope, so it is meant to be called
 * from animated-visibility content.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme
import androidx.compose.material3.Text

@Composable
fun AnimatedVisibilityScope.OnboardingAuthErrorBanner(
    authError: MutableState<String?>,
    c: MeuColors,
) {
    val error = authError.value
    // Reading the state once into a local lets the null check smart-cast it, and recomposes the
    // banner whenever the error is set or cleared.
    if (error != null) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.CLAY) {
                Text(error, style = MeuTheme.type.bodyS, color = c.clayText)
            }
        }
    }
}
