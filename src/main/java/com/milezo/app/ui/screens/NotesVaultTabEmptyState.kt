/*
 * Shows the empty-notes message inside the caller's column: a primary-coloured title, a 4dp gap,
 * then a secondary-coloured hint, with colours taken from the passed palette.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.NotesVaultTabEmptyState(
    c: MeuColors,
) {
    Text(
        "No notes yet",
        color = c.textPrimary,
        style = MeuTheme.type.titleS,
    )
    // Emits into the caller's ColumnScope, so this spacer only separates the two texts vertically.
    Spacer(Modifier.height(4.dp))
    Text(
        "Tap New Note or share text from any app into MEU.",
        color = c.textSecondary,
        style = MeuTheme.type.bodyS,
    )
}
