/*
 * Shows water and sleep as two equal-width tappable tiles inside the caller's row, each with a
 * secondary-colored label above a primary-colored value, and both tiles call the same onOpenAll
 * callback, matching the steps and workout row.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/**
 * Declared on RowScope so Modifier.weight can be used, which means the caller must place it inside
 * a Row.
 */
@Composable
fun RowScope.FitnessCompactStripSecondRow(
    onOpenAll: () -> Unit,
    c: MeuColors,
    water: Double,
    sleep: Double,
) {
    // Each tile has weight 1f, so they share the free width equally.
    MeuPackTile(
        modifier = Modifier.weight(1f),
        tone = MeuPackTileTone.SURFACE,
        onClick = onOpenAll,
    ) {
        Text("Water", color = c.textSecondary, style = MeuTheme.type.labelS)
        Spacer(Modifier.height(2.dp))
        // Water gets an " L" suffix.
        Text("${formatVal(water)} L", color = c.textPrimary, style = MeuTheme.type.monoM)
    }

    MeuPackTile(
        modifier = Modifier.weight(1f),
        tone = MeuPackTileTone.SURFACE,
        onClick = onOpenAll,
    ) {
        Text("Sleep", color = c.textSecondary, style = MeuTheme.type.labelS)
        Spacer(Modifier.height(2.dp))
        // Sleep gets an " h" suffix.
        Text("${formatVal(sleep)} h", color = c.textPrimary, style = MeuTheme.type.monoM)
    }
}
