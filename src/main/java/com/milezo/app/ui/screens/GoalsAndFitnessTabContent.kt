/*
 * Shows a fixed empty-state message for goals and fitness, a title then a smaller secondary line,
 * colored from the supplied palette.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/**
 * The palette is fixed when the object is built, while type styles are read from MeuTheme each
 * time invoke runs.
 */
internal class GoalsAndFitnessTabContent(
    private val colors: MeuColors
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = "No goals yet",
            color = colors.textPrimary,
            style = MeuTheme.type.titleS,
        )
        // A 4 dp gap keeps the title apart from the description below it.
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Track your daily rhythms and streaks privately on your phone.",
            color = colors.textSecondary,
            style = MeuTheme.type.bodyS,
        )
    }
}
