/*
 * Builds the Today tab from the vault state: a greeting header, the quick actions, and one section
 * per enabled module, each routed by module id to its own renderer. Taps either call the
 * repository (toggle a reminder, check in, switch event, add a note or reminder) or leave through
 * the navigation callbacks with a vault section index. Two remembered flags, handed to
 * TodayScreenQuickActions, decide whether the note editor or the quick reminder sheet is drawn
 * after the scrolling column. Each sheet closes by writing false back to its flag. The reminder
 * sheet turns a preset's offset into an absolute trigger time when saved.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.data.MeuAssistantEngine
import com.milezo.app.data.MeuModuleIds
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.NoteEntity
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuHairlineRow
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.frauncesItalicFamily

// The Today tab: a header, the quick actions, then a section for each enabled module, in module
// order, or the quiet state when no module is enabled.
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
    // The flags are MutableState holders rather than delegated vars, so the same objects can be
    // passed into TodayScreenQuickActions and QuickReminderSheet, which write them directly.
    val showQuickNoteSheet = remember { mutableStateOf(false) }
    val showQuickReminderSheet = remember { mutableStateOf(false) }

    // Modifier order matters here. Background comes before statusBarsPadding, so the page colour
    // fills behind the status bar. The scroll comes before the inner padding, so the 18/14 dp
    // padding scrolls with the content.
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
            // weight(1f) gives the greeting column all remaining width, which keeps the two icon
            // buttons at their natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    buildAnnotatedString {
                        append("Today, ")
                        // Only the first name and its trailing period use the italic family;
                        // "Today, " keeps the headline style's own family.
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
        // The quiet tile appears only when the list is empty, and then the forEach below draws
        // nothing, so the two never show together.
        if (modules.isEmpty()) {
            MeuPack {
                TodayScreenVaultTileContent(colors, onOpenVaultSection)
            }
        }
        // Sections follow the order of state.enabledModules; an id that matches no branch of the
        // when draws nothing.
        modules.forEach { module ->
            when (module.id) {
                MeuModuleIds.ASSISTANT_BRIEF -> TodaySection(module.title) {
                    Text(MeuAssistantEngine.buildVaultBrief(state), color = colors.textPrimary, style = MeuTheme.type.bodyM)
                }
                MeuModuleIds.EVENTS_QUAKE -> TodaySection(module.title) { TodayEventCheckIn(state, repository) }
                MeuModuleIds.REMINDERS -> TodaySection(module.title) {
                    // Only reminders whose completed flag is false are listed, so a row shows only
                    // while its reminder is open.
                    val open = state.reminders.filter { !it.completed }
                    if (open.isEmpty()) TodayEmptyLine("No open reminders.")
                    open.forEach { rem ->
                        MeuHairlineRow(onClick = { repository.toggleReminderCompleted(rem.id) }) {
                            Text(rem.title, color = colors.textPrimary, style = MeuTheme.type.bodyM)
                            Text(rem.dueLabel, color = colors.textSecondary, style = MeuTheme.type.monoS)
                        }
                    }
                    // Index 1 is the vault section used for reminders; notes open 0, and goals and
                    // fitness both open 2.
                    MeuButton("All Reminders", { onOpenVaultSection(1) }, variant = MeuButtonVariant.GHOST, size = MeuButtonSize.SM)
                }
                MeuModuleIds.NOTES -> TodaySection(module.title) {
                    if (state.notes.isEmpty()) TodayEmptyLine("No notes yet.")
                    // At most three notes are listed, in the order state.notes holds them, and
                    // every row opens section 0 rather than the note itself.
                    state.notes.take(3).forEach { note ->
                        MeuHairlineRow(onClick = { onOpenVaultSection(0) }) {
                            Text(note.title, color = colors.textPrimary, style = MeuTheme.type.bodyM)
                            Text(note.kind, color = colors.textTertiary, style = MeuTheme.type.monoS)
                            // Secret notes show their title and kind but no body preview on this
                            // screen.
                            if (!note.isSecret) Text(note.body, color = colors.textSecondary, style = MeuTheme.type.bodyS, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                MeuModuleIds.GOALS -> TodaySection(module.title) {
                    if (state.goals.isEmpty()) TodayEmptyLine("No goals yet.")
                    state.goals.forEach { goal ->
                        MeuHairlineRow(onClick = { onOpenVaultSection(2) }) {
                            Text(goal.title, color = colors.textPrimary, style = MeuTheme.type.bodyM)
                            // formatProgress supplies the text line, and progressFraction fills
                            // the accent bar drawn beneath it.
                            Text(GoalResolver.formatProgress(goal), color = colors.textSecondary, style = MeuTheme.type.monoS)
                            MeuBar(goal.progressFraction, BarTone.ACCENT, Modifier.fillMaxWidth().padding(top = 6.dp))
                        }
                    }
                }
                // Fitness is not wrapped in TodaySection, because FitnessCompactStrip draws its
                // own overline and tiles.
                MeuModuleIds.FITNESS -> FitnessCompactStrip(state.fitnessLogs) { onOpenVaultSection(2) }
            }
        }

        // Leaves 104 dp beyond the navigation bar inset at the end of the scroll, so the last
        // section can be scrolled clear of the bottom edge.
        Spacer(Modifier.navigationBarsPadding().height(104.dp))
    }

    // The sheets sit after the Column, outside the scrolling content. Each is composed only while
    // its flag is true, so its remembered fields start fresh every time it opens.
    if (showQuickNoteSheet.value) {
        // The note starts from a template with an empty id and kind "quick". onSave hands the
        // edited fields to addNote without the id and then closes the sheet.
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

// A module's section: its title over one tile.
@Composable
private fun TodaySection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Titles are uppercased at display time, so module titles can be stored in any case.
        MeuOverline(title.uppercase())
        MeuPackTile(content = content)
    }
}

/**
 * The muted line each section shows when its list is empty.
 */
@Composable
private fun TodayEmptyLine(text: String) = Text(text, color = MeuTheme.colors.textSecondary, style = MeuTheme.type.bodyS)

// Event check-in: the active event with its check-in toggle and the other events to switch to, or,
// with no event yet, a form that adds one (it starts active and checked in).
@Composable
private fun TodayEventCheckIn(state: MeuVaultState, repository: MeuRepository) {
    val c = MeuTheme.colors
    val active = state.activeEvent
    // With no active event, name and venue live in state remembered only in this branch. The early
    // return keeps the active-event layout from also drawing.
    if (active == null) {
        var name by remember { mutableStateOf("") }
        var venue by remember { mutableStateOf("") }
        TodayEmptyLine("No event yet.")
        MeuTextField("Event name", name, { name = it })
        MeuTextField("Venue", venue, { venue = it })
        // Check In stays disabled until the name has a non-blank character. The venue may be
        // empty, and the third argument to addEvent is always an empty string here.
        MeuButton("Check In", { repository.addEvent(name, venue, "") }, size = MeuButtonSize.MD, enabled = name.isNotBlank())
        return
    }
    Text(active.name, color = c.textPrimary, style = MeuTheme.type.titleS)
    Text("${active.venue} · ${active.dateLabel}", color = c.textSecondary, style = MeuTheme.type.bodyS)
    // The badge and button both flip on checkedIn: when checked in, the badge reads "Checked in"
    // in the success tone and the button offers Check Out.
    MeuBadge(if (active.checkedIn) "Checked in" else "Not checked in", if (active.checkedIn) MeuBadgeTone.SUCCESS else MeuBadgeTone.NEUTRAL)
    MeuButton(if (active.checkedIn) "Check Out" else "Check In", { repository.toggleEventCheckIn(active.id) }, variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.MD)
    // Every event except the active one is listed, and tapping one makes it active, which is how
    // the user switches events.
    state.events.filter { it.id != active.id }.forEach { event ->
        MeuHairlineRow(onClick = { repository.setActiveEvent(event.id) }) {
            Text(event.name, color = c.textPrimary, style = MeuTheme.type.bodyM)
            Text("${event.venue} · ${event.dateLabel}", color = c.textSecondary, style = MeuTheme.type.monoS)
        }
    }
}

// The movement strip: today's steps, workout, water and sleep; each tile opens the movement section.
@Composable
private fun FitnessCompactStrip(logs: List<FitnessLogEntity>, onOpenAll: () -> Unit) {
    val c = MeuTheme.colors
    // Only logs whose dateIso equals today's ISO date count; entries from other days are ignored.
    val today = logs.filter { it.dateIso == MeuRepository.todayIso() }
    // Sums value over today's logs of one metric, giving 0 when there are none; for example, steps
    // logs of 3000 and 4500 give 7500.
    fun total(metric: String) = today.filter { it.metric == metric }.sumOf { it.value }
    MeuOverline("MOVEMENT TODAY")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Steps and workout go to the first row, water and sleep to the second, and each row
            // receives the same onOpenAll.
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
    // primary picks the PRIMARY variant and otherwise SECONDARY; the size is always MD, and
    // leadingIcon passes through unchanged.
    MeuButton(label, onClick, modifier, if (primary) MeuButtonVariant.PRIMARY else MeuButtonVariant.SECONDARY, MeuButtonSize.MD, leadingIcon)
}

// The quick reminder: a title and one of the Vault's time presets, saved and scheduled at once.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickReminderSheet(repository: MeuRepository, show: MutableState<Boolean>) {
    val c = MeuTheme.colors
    var title by remember { mutableStateOf("") }
    // The index starts at 1, so the second entry of reminderTimeOptions is preselected, which
    // needs the list to hold at least two entries.
    val presetIdx = remember { mutableIntStateOf(1) }
    // Built once per opening of the sheet. Each entry pairs a label with a millisecond offset,
    // which is added to the current clock time on save.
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
                // Items are keyed by each preset's label, so labels must be distinct and non-null:
                // Compose rejects duplicate keys, and the !! throws on null.
                items(
                    presets.size,
                    ItemKeyLookup({ (it as Pair<*, *>).first!! }, presets),
                    ItemContentTypeLookup(NullItemContentType, presets),
                ) { idx -> TodayScreenPresetChip(presets[idx].first, idx, presetIdx) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MeuButton("Cancel", { show.value = false }, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
                MeuButton("Save Reminder", {
                    // The preset is read at tap time. For example, an offset of 3,600,000 ms sets
                    // the trigger one hour after now, and the label is passed alongside it.
                    val preset = presets[presetIdx.intValue]
                    repository.addReminder(title, preset.first, System.currentTimeMillis() + preset.second)
                    show.value = false
                }, Modifier.weight(1f), size = MeuButtonSize.MD, enabled = title.isNotBlank())
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
