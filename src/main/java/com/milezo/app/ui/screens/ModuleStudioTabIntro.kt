/*
 * Draws the heading for a customization tab: an overline label, a 4 dp gap and a description line
 * in the secondary text color.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

internal class ModuleStudioTabIntro(
    private val c: MeuColors,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        MeuOverline("CUSTOMIZE TODAY")
        Spacer(Modifier.height(4.dp))
        Text(
            "Turn sections on or off and arrange the order of your Today screen.",
            color = c.textSecondary,
            style = MeuTheme.type.bodyS,
        )
    }
}
