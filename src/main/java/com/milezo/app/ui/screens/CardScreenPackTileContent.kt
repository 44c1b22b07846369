/*
 * Renders a sunken pack tile inside the caller's column and fills it with the recomputed profile
 * hash block, passing its preview hash and colour palette down unchanged.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

internal class CardScreenPackTileContent(
    private val previewHash: String,
    private val c: MeuColors,
) {
    @Composable
    fun ColumnScope.Content() {
        MeuPackTile(tone = MeuPackTileTone.SUNKEN) {
            CardScreenPackTileHashContent(previewHash, c).apply { Content() }
        }
    }
}
