/*
 * Shows steps and workout minutes as two equal-width tappable tiles inside the caller's row, each
 * with a secondary-colored label above a primary-colored value, and both tiles run the same
 * onOpenAll callback.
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
 * Declared on RowScope so Modifier.weight is available, which means it must be called inside a
 * Row.
 */
@Composable
fun RowScope.FitnessCompactStripFirstRow(
    onOpenAll: () -> Unit,
    c: MeuColors,
    steps: Double,
    workout: Double,
) {
    // Both tiles use weight(1f), so they split the row's free width evenly, for example 150dp each
    // in a 300dp row.
    MeuPackTile(
        modifier = Modifier.weight(1f),
        tone = MeuPackTileTone.SURFACE,
        onClick = onOpenAll,
    ) {
        Text("Steps", color = c.textSecondary, style = MeuTheme.type.labelS)
        Spacer(Modifier.height(2.dp))
        // The step value gets no unit suffix.
        Text(formatVal(steps), color = c.textPrimary, style = MeuTheme.type.monoM)
    }

    MeuPackTile(
        modifier = Modifier.weight(1f),
        tone = MeuPackTileTone.SURFACE,
        onClick = onOpenAll,
    ) {
        Text("Workout", color = c.textSecondary, style = MeuTheme.type.labelS)
        Spacer(Modifier.height(2.dp))
        // Workout minutes get a " min" suffix.
        Text("${formatVal(workout)} min", color = c.textPrimary, style = MeuTheme.type.monoM)
    }
}
