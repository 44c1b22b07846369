/*
 * Shows the empty-room state as a title, a hint and an Add Person button, separated by fixed 4 dp
 * and 12 dp gaps. It emits these children bare, with no layout of its own, so the caller's
 * container decides how they stack.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun EmptyRoomTileContent(c: MeuColors, showAddPersonSheet: MutableState<Boolean>) {
    Text(
        text = "No one in this room yet",
        style = MeuTheme.type.titleS,
        color = c.textPrimary,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Add someone you met, import a phone contact, or receive a visiting card.",
        style = MeuTheme.type.bodyS,
        color = c.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
    // The button only sets the shared flag to true, and nothing in this file ever sets it back to
    // false.
    MeuButton(
        label = "Add Person",
        variant = MeuButtonVariant.SECONDARY,
        size = MeuButtonSize.MD,
        icon = R.drawable.ic_meu_person_add,
        onClick = { showAddPersonSheet.value = true },
    )
}
