/*
 * Renders a caller-supplied message as small body text inside an amber-toned pack tile, placed in
 * the caller's column.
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
internal fun ColumnScope.NotesVaultTabPackContent(
    c: MeuColors,
    msg: String,
) {
    MeuPackTile(tone = MeuPackTileTone.AMBER) {
        // The text uses the palette's amber text colour so it matches the tile's tone.
        Text(msg, style = MeuTheme.type.bodyS, color = c.amberText)
    }
}
