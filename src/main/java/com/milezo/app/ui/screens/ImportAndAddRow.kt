/*
 * Lays out two buttons of equal width inside a caller's Row. The import button hands off to
 * onPickSystemContact, and the add button sets the shared showAddPersonSheet flag to true.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.milezo.app.R
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant

@Composable
internal fun RowScope.ImportAndAddRow(
    onPickSystemContact: () -> Unit,
    showAddPersonSheet: MutableState<Boolean>,
) {
    // weight(1f) on both buttons splits the row's width evenly between them, and weight needs the
    // RowScope receiver, so this must be called inside a Row.
    MeuButton(
        label = "Import Contact",
        variant = MeuButtonVariant.PRIMARY,
        size = MeuButtonSize.MD,
        icon = R.drawable.ic_meu_person_add,
        onClick = onPickSystemContact,
        modifier = Modifier.weight(1f),
    )
    MeuButton(
        label = "Add Person",
        variant = MeuButtonVariant.SECONDARY,
        size = MeuButtonSize.MD,
        icon = R.drawable.ic_meu_plus,
        onClick = { showAddPersonSheet.value = true },
        modifier = Modifier.weight(1f),
    )
}
