/*
 * Wraps the empty-room message and its Add Person button in a surface-toned pack tile, passing the
 * sheet flag through unchanged so the button can raise it.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

@Composable
internal fun EmptyRoomTile(c: MeuColors, showAddPersonSheet: MutableState<Boolean>) {
    MeuPackTile(
        tone = MeuPackTileTone.SURFACE,
    ) {
        EmptyRoomTileContent(c = c, showAddPersonSheet = showAddPersonSheet)
    }
}
