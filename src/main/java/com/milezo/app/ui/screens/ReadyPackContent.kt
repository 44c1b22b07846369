/*
 * Shows msg inside a tile whose tone marks readiness: LEAF when ready is true and LAKE otherwise.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.ReadyPackContent(
    ready: Boolean,
    msg: String,
) {
    // Nothing checks msg, so an empty message still draws the tile.
    MeuPackTile(tone = if (ready) MeuPackTileTone.LEAF else MeuPackTileTone.LAKE) {
        Text(text = msg, style = MeuTheme.type.bodyS)
    }
}
