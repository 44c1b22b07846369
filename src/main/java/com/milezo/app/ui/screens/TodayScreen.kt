package com.milezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.data.MeuModuleIds
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.NoteEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.frauncesItalicFamily

// The Today tab: a header, the quick actions, then a section for each enabled module that has
// one, in module order, or the quiet state when no module is enabled.
@Composable
fun TodayScreen(
    state: MeuVaultState,
    repository: MeuRepository,
    onSelectTab: (MeuNavTab) -> Unit,
    onOpenVaultSection: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSpotlight: () -> Unit,
) {
    val colors = MeuTheme.colors
    val showQuickNoteSheet = remember { mutableStateOf(false) }
    val showQuickReminderSheet = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    buildAnnotatedString {
                        append("Today, ")
                        withStyle(SpanStyle(fontFamily = frauncesItalicFamily)) { append("${state.profile.firstName}.") }
                    },
                    color = colors.textPrimary,
                    style = MeuTheme.type.headlineM,
                )
                Text(MeuRepository.todayDateLabel(), color = colors.textSecondary, style = MeuTheme.type.bodyS)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MeuIconActionButton(R.drawable.ic_meu_search, "Ask or search", onOpenSpotlight, emphasize = true)
                MeuIconActionButton(R.drawable.ic_meu_seal, "Settings", onOpenSettings)
            }
        }

        TodayScreenQuickActions(onSelectTab, showQuickNoteSheet, showQuickReminderSheet)

        val modules = state.enabledModules
        if (modules.isEmpty()) {
            MeuPack {
                TodayScreenVaultTileContent(colors, onOpenVaultSection)
            }
        }
        modules.forEach { module ->
            when (module.id) {
                MeuModuleIds.FITNESS -> FitnessCompactStrip(state.fitnessLogs) { onOpenVaultSection(2) }
            }
        }

        Spacer(Modifier.navigationBarsPadding().height(104.dp))
    }

    if (showQuickNoteSheet.value) {
        NoteEditorSheet(
            initial = NoteEntity(id = "", title = "", body = "", kind = "quick"),
            isNew = true,
            onDismiss = { showQuickNoteSheet.value = false },
            onSave = { title, body, kind, tags, isSecret ->
                repository.addNote(title, body, kind, tags, isSecret)
                showQuickNoteSheet.value = false
            },
            onDelete = null,
        )
    }
    if (showQuickReminderSheet.value) {
        QuickReminderSheet(repository, showQuickReminderSheet)
    }
}

// The movement strip: today's steps, workout, water and sleep; each tile opens the movement section.
@Composable
private fun FitnessCompactStrip(logs: List<FitnessLogEntity>, onOpenAll: () -> Unit) {
    val c = MeuTheme.colors
    val today = logs.filter { it.dateIso == MeuRepository.todayIso() }
    fun total(metric: String) = today.filter { it.metric == metric }.sumOf { it.value }
    MeuOverline("MOVEMENT TODAY")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FitnessCompactStripFirstRow(onOpenAll, c, total("steps"), total("workout"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FitnessCompactStripSecondRow(onOpenAll, c, total("water"), total("sleep"))
        }
    }
}

@Composable
internal fun QuickActionPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    leadingIcon: Int? = null,
) {
    MeuButton(label, onClick, modifier, if (primary) MeuButtonVariant.PRIMARY else MeuButtonVariant.SECONDARY, MeuButtonSize.MD, leadingIcon)
}

// The quick reminder: a title and one of the Vault's time presets, saved and scheduled at once.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickReminderSheet(repository: MeuRepository, show: MutableState<Boolean>) {
    val c = MeuTheme.colors
    var title by remember { mutableStateOf("") }
    val presetIdx = remember { mutableIntStateOf(1) }
    val presets = remember { reminderTimeOptions() }
    ModalBottomSheet(
        onDismissRequest = { show.value = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.page,
        contentColor = c.textPrimary,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            MeuSheetHeader("Quick reminder", "Scheduled locally on this phone.")
            MeuTextField("What should MEU remind you about?", title, { title = it }, placeholder = "Coffee with Sara or stretch after run")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    presets.size,
                    ItemKeyLookup({ (it as Pair<*, *>).first!! }, presets),
                    ItemContentTypeLookup(NullItemKey, presets),
                ) { idx -> TodayScreenPresetChip(presets[idx].first, idx, presetIdx) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MeuButton("Cancel", { show.value = false }, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
                MeuButton("Save Reminder", {
                    val preset = presets[presetIdx.intValue]
                    repository.addReminder(title, preset.first, System.currentTimeMillis() + preset.second)
                    show.value = false
                }, Modifier.weight(1f), size = MeuButtonSize.MD, enabled = title.isNotBlank())
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
