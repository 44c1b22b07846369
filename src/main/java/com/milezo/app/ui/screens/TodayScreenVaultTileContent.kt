/*
 * Wraps the quiet-state prompt in a surface-toned pack tile, whose content block supplies the
 * ColumnScope that TodayScreenPackTileContent requires; the arguments are passed through
 * unchanged.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.Composable

import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

@Composable
internal fun TodayScreenVaultTileContent(
    colors: MeuColors,
    onOpenVaultSection: (Int) -> Unit,
) {
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        TodayScreenPackTileContent(colors, onOpenVaultSection)
    }
}
