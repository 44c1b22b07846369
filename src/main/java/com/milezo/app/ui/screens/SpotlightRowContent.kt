/*
 * Draws one starter as a full-width row. A text column on the left shows the command over the
 * subtitle. A badge on the right reflects executeDirectly. The caller supplies the colors, while
 * the text styles come from MeuTheme.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/**
 * It is declared on ColumnScope, so it can only be called inside a Column.
 */
@Composable
internal fun ColumnScope.StarterRowContent(
    starter: SpotlightStarter,
    colors: MeuColors,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column only the width left after the badge, so a long command
        // cannot squeeze the badge out. The 10dp end padding keeps the text apart from the badge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both lines are limited to one line and end in an ellipsis, so the row height stays
            // fixed whatever the text length.
            Text(
                text = starter.command,
                style = MeuTheme.type.titleS,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = starter.subtitle,
                style = MeuTheme.type.bodyS,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // If executeDirectly is true, the badge shows "Run" in gold with an arrow icon and ignores
        // tag. Otherwise it shows tag in the neutral tone with no icon.
        MeuBadge(
            label = if (starter.executeDirectly) "Run" else starter.tag,
            tone = if (starter.executeDirectly) MeuBadgeTone.VERIFIED_GOLD else MeuBadgeTone.NEUTRAL,
            iconRes = if (starter.executeDirectly) R.drawable.ic_meu_arrow_right else null,
        )
    }
}
