/*
 * Shows one message inside a leaf-toned pack tile, with the text styled small.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.RemindersLeafTile(
    colors: MeuColors,
    msg: String
) {
    // The text uses the palette's leaf color so it matches the tile's leaf tone.
    MeuPackTile(tone = MeuPackTileTone.LEAF) {
        Text(
            text = msg,
            style = MeuTheme.type.bodyS,
            color = colors.leafText
        )
    }
}
