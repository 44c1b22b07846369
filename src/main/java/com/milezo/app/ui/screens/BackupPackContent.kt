/*
 * Renders the backup section as an overline, a short explanatory line and a full-width export
 * button, stacked with fixed spacers in the caller's column. Pressing the button serialises the
 * vault through the repository and hands the resulting JSON string to the caller's callback, which
 * decides what to do with it.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.BackupPackContent(
    c: MeuColors,
    onExportVault: (String) -> Unit,
    repo: MeuRepository,
) {
    MeuOverline("BACKUP")
    Spacer(Modifier.height(4.dp))
    Text(
        "Export a copy of your notes, reminders, goals, and contacts. Private locked notes are never included.",
        color = c.textSecondary, style = MeuTheme.type.bodyS,
    )
    Spacer(Modifier.height(12.dp))
    MeuButton(
        "Export Backup",
        onClick = { onExportVault(repo.exportVaultJson()) },
        modifier = Modifier.fillMaxWidth(),
        variant = MeuButtonVariant.SECONDARY,
        size = MeuButtonSize.MD,
        icon = R.drawable.ic_meu_share,
    )
}
