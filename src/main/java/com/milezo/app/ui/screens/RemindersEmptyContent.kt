/*
 * Renders the reminders empty state inside the caller's column as a title over a hint line. Both
 * take text colors from the passed palette and type styles from the theme.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.RemindersEmptyContent(
    colors: MeuColors
) {
    Text(
        text = "All clear",
        style = MeuTheme.type.titleS,
        color = colors.textPrimary
    )
    // The small fixed gap keeps the hint visually grouped with the title.
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Add a reminder above, or ask MEU: \"remind me to call Sara at 5pm\".",
        style = MeuTheme.type.bodyS,
        color = colors.textSecondary
    )
}
