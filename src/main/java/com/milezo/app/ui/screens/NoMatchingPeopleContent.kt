/*
 * Shows a title and a hint, 4 dp apart, for when no people match. It emits bare children, so the
 * enclosing container decides how they stack.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun NoMatchingPeopleContent(c: MeuColors) {
    Text(
        text = "No matching people",
        style = MeuTheme.type.titleS,
        color = c.textPrimary,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Pick a single phone contact or add someone manually.",
        style = MeuTheme.type.bodyS,
        color = c.textSecondary,
    )
}
