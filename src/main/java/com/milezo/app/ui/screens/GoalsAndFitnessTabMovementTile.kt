/*
 * Renders a tile offering to switch on the fitness module: a title row with a badge, a short
 * description and a button. The tile holds no state of its own; its only effect is the button's
 * click, which writes to the repository, first granting the "fitness" module permission and then
 * toggling that module on.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

/**
 * The colors and repository come from the caller. Because invoke is an extension on ColumnScope,
 * the tile can only be called from inside a Column.
 */
internal class GoalsAndFitnessTabMovementTile(
    private val c: MeuColors,
    private val repo: MeuRepository,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Movement Tracker", color = c.textPrimary, style = MeuTheme.type.titleM)
            // The badge text is fixed and does not read any module state from the repository.
            MeuBadge(label = "Off", tone = MeuBadgeTone.NEUTRAL)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Optional private tracker for steps, workouts, water, and sleep with a 7-day chart.",
            color = c.textSecondary,
            style = MeuTheme.type.bodyS,
        )
        Spacer(Modifier.height(12.dp))
        MeuButton(
            label = "Turn On Movement",
            onClick = {
                repo.setModulePermission("fitness", true)
                repo.toggleModule("fitness", true)
            },
            variant = MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.MD,
            icon = R.drawable.ic_meu_check,
        )
    }
}
