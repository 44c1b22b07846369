/*
 * Draws a feedback tile from a state holding an optional pair of a success flag and a message, and
 * draws nothing while that state is null. Reading importFeedback.value here means the tile
 * recomposes whenever that state changes.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuTheme

// Shows the result of the last import, if any.
@Composable
internal fun AnimatedVisibilityScope.ImportFeedbackContent(
    importFeedback: MutableState<Pair<Boolean, String>?>,
) {
    val msg = importFeedback.value
    if (msg != null) {
        // The first element of the pair is the success flag and the second is the text to show.
        val (ok, text) = msg
        MeuPack {
            // The flag only picks the tone, so Pair(true, text) gives a LEAF tile and Pair(false,
            // text) gives a CLAY tile.
            MeuPackTile(tone = if (ok) MeuPackTileTone.LEAF else MeuPackTileTone.CLAY) {
                Text(text = text, style = MeuTheme.type.bodyS)
            }
        }
    }
}
