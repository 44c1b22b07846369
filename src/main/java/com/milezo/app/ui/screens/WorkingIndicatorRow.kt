/*
 * Draws one horizontal row that pairs a pulsing indicator with a fixed status label, both coloured
 * from the MeuColors given to the constructor.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.components.MeuThinkingPulse
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/** Working indicator row shown in the command spotlight sheet. */
class WorkingIndicatorRow(private val colors: MeuColors) {

    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        // The row is inset by 4.dp on each side, spacedBy places 10.dp between pulse and label,
        // and CenterVertically lines up their centres when their heights differ.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pulse takes the gold colour, while the label uses the secondary text colour.
            MeuThinkingPulse(color = colors.gold)
            // The label is a fixed literal in the theme's bodyS style.
            Text(
                text = "Working on it...",
                color = colors.textSecondary,
                style = MeuTheme.type.bodyS,
            )
        }
    }
}
