package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuChip
import com.milezo.app.ui.components.MeuHairlineRow
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTactileCheckCircle
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RemindersVaultTab(state: MeuVaultState, repo: MeuRepository) {
    val c = MeuTheme.colors
    var sheet by remember { mutableStateOf(false) }
    var receipt by remember { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The open count includes only reminders that are not completed.
        MeuOverline("REMINDERS (${state.reminders.count { !it.completed }} OPEN)")
        MeuButton("New Reminder", { sheet = true }, variant = MeuButtonVariant.PRIMARY, size = MeuButtonSize.SM, iconRes = R.drawable.ic_meu_plus)
    }
    AnimatedVisibility(
        receipt != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // A delegated state var can't be smart-cast, so `let` captures a non-null line. The shown
        // code never sets the receipt back to null, so it stays until this tab leaves composition.
        receipt?.let { line ->
            MeuPack(
                content = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_meu_check_circle),
                            contentDescription = null,
                            tint = c.gold,
                            modifier = Modifier.size(13.dp),
                        )
                        Text(
                            line,
                            style = MeuTheme.type.bodyS,
                            color = c.textSecondary,
                            modifier = Modifier.padding(start = 10.dp).weight(1f),
                        )
                    }
                },
            )
        }
    }
    // With no reminders the header still shows "0 OPEN" above this placeholder.
    if (state.reminders.isEmpty()) {
        MeuPack(
            content = {
                MeuPackTile(
                    tone = MeuPackTileTone.SURFACE,
                    content = {
                        Text("No reminders queued — add one when life starts asking questions.", style = MeuTheme.type.bodyS, color = c.textTertiary)
                    },
                )
            },
        )
    } else {
        Column(Modifier.fillMaxWidth()) {
            HorizontalDivider(thickness = 1.dp, color = c.borderSubtle)
            for (rem in state.reminders) {
                // This animation state is remembered by call position in the loop. Deleting a row
                // lets the following rows inherit the states of the rows above them.
                val titleColor by animateColorAsState(
                    targetValue = if (rem.completed) c.textTertiary else c.textPrimary,
                    animationSpec = tween(220),
                    label = "vault_rem_color",
                )
                // Tapping the row and tapping the check circle both call the same toggle, so
                // either target flips completion.
                MeuHairlineRow(Modifier, true, 13.dp, { repo.toggleReminderCompleted(rem.id) }) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MeuTactileCheckCircle(
                            checked = rem.completed,
                            onCheckedChange = { repo.toggleReminderCompleted(rem.id) },
                        )
                        Column(Modifier.weight(1f)) {
                            Text(
                                rem.title,
                                style = MeuTheme.type.bodyM.copy(
                                    textDecoration = if (rem.completed) TextDecoration.LineThrough else TextDecoration.None,
                                ),
                                color = titleColor,
                            )
                            Text(rem.dueLabel, style = MeuTheme.type.monoS, color = c.textSecondary)
                        }
                        // Delete has its own 32 dp target and acts at once, with no confirmation
                        // and no receipt.
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { repo.deleteReminder(rem.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            MeuIcon(R.drawable.ic_meu_close, "Delete reminder", Modifier, 16.dp, c.textTertiary)
                        }
                    }
                }
            }
        }
    }
    if (sheet) {
        // The sheet opens straight to full height instead of stopping at a partial state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        var nt by remember { mutableStateOf("") }
        // Index 1 preselects "In 2 hours". This state and `nt` are remembered inside `if (sheet)`,
        // so both reset each time the sheet closes and reopens.
        var timePreset by remember { mutableIntStateOf(1) }
        // Preset labels with their offset from now in milliseconds.
        val timeOptions = remember {
            listOf(
                "In 30 min" to 30 * 60_000L,
                "In 2 hours" to 120 * 60_000L,
                "Today · 18:00" to 4 * 60 * 60_000L,
                "Tomorrow · 09:00" to 24 * 60 * 60_000L,
            )
        }
        ModalBottomSheet(
            onDismissRequest = { sheet = false },
            sheetState = sheetState,
            containerColor = c.page,
            contentColor = c.textPrimary,
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        ) {
            // The IME padding keeps the field and buttons above the keyboard, and the
            // navigation-bar padding keeps them clear of the system bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                MeuSheetHeader("New reminder", "Scheduled locally on this phone.")
                MeuTextField(
                    "What should MEU remind you about?",
                    nt,
                    { nt = it },
                    placeholder = "Coffee with Sara or stretch after run",
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip gets its own item and captures its own index for selection.
                    timeOptions.forEachIndexed { index, opt ->
                        val label = opt.first
                        item {
                            MeuChip(
                                label = label,
                                selected = timePreset == index,
                                onClick = { timePreset = index },
                            )
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MeuButton("Cancel", { sheet = false }, modifier = Modifier.weight(0.6f), variant = MeuButtonVariant.GHOST, size = MeuButtonSize.MD)
                    // Save stays disabled for blank or whitespace-only text. The untrimmed text is
                    // what gets passed to `addReminder`.
                    MeuButton("Save Reminder", {
                        // `timePreset` is only ever set from an index of `timeOptions`, so this
                        // lookup stays in range (0..3).
                        val preset = timeOptions[timePreset]
                        // The due time is computed at the moment of the tap, as now plus the
                        // preset's fixed offset. For example, "In 2 hours" adds 120 × 60,000 =
                        // 7,200,000 ms.
                        val due = System.currentTimeMillis() + preset.second
                        val outcome = repo.addReminder(nt, preset.first, due)
                        // `outcome.second` is nullable, so the null branch keeps this `when`
                        // exhaustive. Every path sets a receipt, and each one names the preset
                        // label rather than a clock time.
                        receipt = when (outcome.second) {
                            AlarmScheduleOutcome.SCHEDULED_EXACT -> "Reminder set for ${preset.first}."
                            AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER -> "Saved — MEU will notify you for ${preset.first}."
                            null -> "Reminder saved for ${preset.first}."
                        }
                        // Clearing the flag removes the sheet from composition, which drops the
                        // draft text and the chosen preset.
                        sheet = false
                    }, modifier = Modifier.weight(1f), iconRes = R.drawable.ic_meu_bell, size = MeuButtonSize.MD, enabled = nt.trim().isNotEmpty())
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
