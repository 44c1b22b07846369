/*
 * Renders a quiet-state prompt inside a column: a title, a secondary line and a button that hands
 * a fixed section number back to the caller.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/**
 * Declared on ColumnScope, so it can only be called inside a column, where the texts, spacers and
 * button stack vertically.
 */
@Composable
internal fun ColumnScope.TodayScreenPackTileContent(
    colors: MeuColors,
    onOpenVaultSection: (Int) -> Unit,
) {
    Text(
        text = "Your Today screen is quiet",
        style = MeuTheme.type.titleM,
        color = colors.textPrimary,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Choose which pieces of your day live here.",
        style = MeuTheme.type.bodyS,
        color = colors.textSecondary,
    )
    Spacer(Modifier.height(14.dp))
    // A click passes the constant 3 to onOpenVaultSection, and the caller decides what that number
    // opens.
    MeuButton(
        "Customize Today",
        onClick = { onOpenVaultSection(3) },
        size = MeuButtonSize.MD,
        icon = R.drawable.ic_meu_filter,
    )
}
