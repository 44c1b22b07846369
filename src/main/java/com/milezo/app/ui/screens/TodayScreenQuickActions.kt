/*
 * Lays out a full-width row of three pills. The two add pills only set caller-owned sheet flags to
 * true, and the third navigates to the PEOPLE tab.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.ui.components.MeuNavTab

@Composable
internal fun TodayScreenQuickActions(
    onNavigateTab: (MeuNavTab) -> Unit,
    showQuickNoteSheet: MutableState<Boolean>,
    showQuickReminderSheet: MutableState<Boolean>,
) {
    // Weights 1, 1 and 1.15 split the width left after the two 8dp gaps. The third pill gets
    // 1.15/3.15, about 37%, and each of the others about 32%.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This only sets the flag to true. Setting it back to false is left to whoever shows the
        // sheet.
        QuickActionPill(
            "+ Note",
            { showQuickNoteSheet.value = true },
            modifier = Modifier.weight(1f),
        )
        QuickActionPill(
            "+ Reminder",
            { showQuickReminderSheet.value = true },
            modifier = Modifier.weight(1f),
        )
        QuickActionPill(
            "Pulse Quake",
            { onNavigateTab(MeuNavTab.PEOPLE) },
            modifier = Modifier.weight(1.15f),
            primary = true,
            leadingIcon = R.drawable.ic_meu_seal,
        )
    }
}
