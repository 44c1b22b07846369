/*
 * Renders one module's row in a studio list, with title, subtitle, a permission badge, an enable
 * switch and reorder buttons. Every control writes straight to the repository, and the tile keeps
 * no local state, so it reflects a change only when the caller recomposes it with an updated
 * module. The index and ordered values must describe the module's place in the same list so that
 * the move buttons disable at the ends.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuModule
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ModuleStudioTile(module: MeuModule, repository: MeuRepository, colors: MeuColors, index: Int, ordered: List<MeuModule>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all leftover width, so the switch keeps its natural size
        // on the right.
        Column(Modifier.weight(1f).padding(end = 10.dp)) {
            Text(module.title, color = colors.textPrimary, style = MeuTheme.type.titleS)
            Text(module.subtitle, color = colors.textSecondary, style = MeuTheme.type.bodyS)
            Spacer(Modifier.height(6.dp))
            // The badge uses the success tone when the permission is granted and the warning tone
            // otherwise.
            MeuBadge(module.permissionLabel, tone = if (module.permissionGranted) MeuBadgeTone.SUCCESS else MeuBadgeTone.WARNING)
        }
        // The switch passes its new checked value to toggleModule, and checked is read from
        // module.enabled.
        Switch(checked = module.enabled, onCheckedChange = { repository.toggleModule(module.id, it) }, colors = SwitchDefaults.colors(colors.actionText, colors.actionBg))
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Moves by -1, toward the front, and is disabled at index 0.
        MeuButton("Up", { repository.moveModule(module.id, -1) }, variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.SM, enabled = index > 0)
        // With three modules lastIndex is 2, so the module at index 2 gets a disabled Down button.
        MeuButton("Down", { repository.moveModule(module.id, 1) }, variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.SM, enabled = index < ordered.lastIndex)
        // Only the module with id fitness gets a permission button, and it sets the opposite of
        // the current grant.
        if (module.id == "fitness") MeuButton(if (module.permissionGranted) "Revoke" else "Allow", { repository.setModulePermission(module.id, !module.permissionGranted) }, variant = MeuButtonVariant.GHOST, size = MeuButtonSize.SM)
    }
}
