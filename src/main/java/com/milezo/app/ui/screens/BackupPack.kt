/*
 * Wraps BackupPackContent in a surface-toned pack tile, passing colours, the export callback and
 * the repository through unchanged.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

@Composable
internal fun ColumnScope.BackupPack(c: MeuColors, onExportVault: (String) -> Unit, repo: MeuRepository) {
    // Padding is set explicitly to 18 dp here rather than left to the tile's default.
    MeuPackTile(tone = MeuPackTileTone.SURFACE, contentPadding = PaddingValues(18.dp)) {
        BackupPackContent(c, onExportVault, repo)
    }
}
