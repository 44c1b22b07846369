package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuMono
import com.milezo.app.ui.components.MeuNeonFillButton
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuText
import com.milezo.app.ui.theme.MeuTheme
import java.util.Locale

@Composable
private fun ModuleStudioTab(
    state: MeuVaultState,
    repo: MeuRepository,
) {
    val colors = MeuTheme.colors
    // sortedBy is stable and returns a new list, so modules with equal sortOrder keep their order
    // in state.
    val modules = state.modules.sortedBy { it.sortOrder }
    MeuPack {
        MeuPackTile(tone = MeuPackTileTone.SUNKEN) {
            MeuText("Build slice-two modules from available MeuContracts. Unmet contracts stay disabled.", color = colors.inkSoft, size = 13.sp)
            MeuText("Formula clamps negatives to zero and marks details AUDIT until Step 4.", color = colors.inkSoft, size = 11.sp)
        }
        modules.forEachIndexed { _, module ->
            val unmet = module.contractDeps()
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                // With no written contracts the text ends at "writes ".
                MeuMono("${module.title}  ·  ${module.contentType}  ·  writes ${module.writesContracts().joinToString(",") { it.id }}", color = colors.inkSoft, size = 10.sp)
                Spacer(Modifier.height(6.dp))
                MeuText(module.body, color = colors.inkSoft, size = 12.sp)
                Spacer(Modifier.height(8.dp))
                // The module's own disabled flag wins over dependency checks, so Enable shows only
                // when that flag is false and the list from contractDeps() is empty.
                if (module.disabled) {
                    MeuMono("disabled (FINDB import)", color = colors.cyan, size = 10.sp)
                } else if (unmet.isEmpty()) {
                    MeuNeonFillButton("Enable", onClick = { repo.setModuleEnabled(module.id, true) })
                } else {
                    // A non-empty list prints as comma-joined values with no spaces, such as
                    // "a,b".
                    MeuMono("disabled: missing ${unmet.joinToString(",")}", color = colors.danger, size = 10.sp)
                }
            }
        }
    }
}

// Whole numbers print without decimals, others with one decimal place.
private fun fmtNum(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.1f", v)
