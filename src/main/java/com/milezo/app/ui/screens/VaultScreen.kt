/*
 * Renders a four-tab on-phone vault screen (notes, reminders, goals with movement tracking, and
 * modules) and turns taps into MeuRepository calls. Each tab reads its lists from MeuVaultState
 * and never changes them directly. Edits go through repository methods, and the new state comes
 * back in through the state parameter. Tab choice is owned by the caller: VaultScreen only clamps
 * it and reports taps through onSelectSection. Every add or edit happens in a modal bottom sheet
 * whose open flag and draft fields are remembered locally, so a sheet's drafts live only while it
 * is shown. Small helpers at the end compute reminder time offsets, format goal numbers and draw
 * the progress bar.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuSegmentedTabs
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.frauncesItalicFamily
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.milezo.app.data.GoalEntity
import com.milezo.app.data.NoteEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuHairlineRow
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuTextField
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.draw.clip
import com.milezo.app.ui.components.MeuSheetHeader
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.ui.components.MeuChip
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuTactileCheckCircle
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.ui.theme.MeuColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Stateless in its tab choice: selectedSection comes from the caller and a tab tap only calls
 * onSelectSection, so nothing changes until the caller passes a new index back in.
 * incomingSharedText and onConsumeSharedText go through to the notes tab only.
 */
@Composable
fun VaultScreen(
    state: MeuVaultState,
    repo: MeuRepository,
    selectedSection: Int,
    onSelectSection: (Int) -> Unit,
    incomingSharedText: String,
    onConsumeSharedText: () -> Unit,
    onOpenSpotlight: () -> Unit
) {
    val colors = MeuTheme.colors
    // Clamps the tab index into the four tabs, for example 7 becomes 3 (Modules) and -1 becomes 0
    // (Notes), so the highlighted tab and the content chosen below always agree.
    val section = selectedSection.coerceIn(0, 3)

    // The whole screen scrolls as one verticalScroll column. Every tab body below therefore draws
    // its lists with plain loops, and only horizontal LazyRows appear inside it. A vertical lazy
    // list nested here would get an unbounded height and fail.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header: the two-line title block on the left, the search button pushed to the right by
        // SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    buildAnnotatedString {
                        append("Local ")
                        // Only the word "vault." gets the italic family; "Local " keeps the
                        // headline style's own font.
                        withStyle(SpanStyle(fontFamily = frauncesItalicFamily)) { append("vault.") }
                    },
                    color = colors.textPrimary,
                    style = MeuTheme.type.headlineM
                )
                Text("Private \u00b7 On phone", color = colors.textSecondary, style = MeuTheme.type.bodyS)
            }
            // The emphasized search button just forwards to onOpenSpotlight; this screen does
            // nothing else on the tap.
            MeuIconActionButton(R.drawable.ic_meu_search, "Ask or search", onOpenSpotlight, emphasize = true)
        }

        // The order of these labels must match the indices in the when below: 0 Notes, 1
        // Reminders, 2 Goals, 3 Modules.
        MeuSegmentedTabs(
            tabs = listOf("Notes", "Reminders", "Goals", "Modules"),
            selectedIndex = section,
            onSelect = onSelectSection
        )

        // Keyed on the clamped index, so a change in section swaps the whole tab body with a slide
        // and fade. Moving to a higher index enters from the right by a twelfth of the width while
        // the old body leaves left by a sixteenth. On a 1200 px wide body that is 100 px in and 75
        // px out. Entry takes 260 ms and exit 180 ms, and going to a lower index mirrors both
        // directions.
        AnimatedContent(
            targetState = section,
            // Slide direction follows the order of the tabs.
            transitionSpec = {
                if (targetState > initialState) {
                    (slideInHorizontally(animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing)) { it / 12 } +
                        fadeIn(animationSpec = tween(220))) togetherWith
                        (
                            slideOutHorizontally(animationSpec = tween(180)) { -it / 16 } +
                                fadeOut(animationSpec = tween(160))
                            )
                } else {
                    (slideInHorizontally(animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing)) { -it / 12 } +
                        fadeIn(animationSpec = tween(220))) togetherWith
                        (
                            slideOutHorizontally(animationSpec = tween(180)) { it / 16 } +
                                fadeOut(animationSpec = tween(160))
                            )
                }
            },
            label = "vault_section_transition"
        ) { currentSection ->
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                // Maps the animated index to a tab body; indices 0 to 2 are explicit and anything
                // else, after clamping only 3, shows the module studio.
                when (currentSection) {
                    0 -> NotesVaultTab(
                        state,
                        repo,
                        incomingSharedText,
                        onConsumeSharedText
                    )

                    // Reminders and goals tabs get only the state and repository; shared text is
                    // used by the notes tab alone.
                    1 -> RemindersVaultTab(state, repo)
                    2 -> GoalsAndFitnessTab(state, repo)
                    else -> ModuleStudioTab(state, repo)
                }
            }
        }

        // Ends the scroll with 104 dp plus the navigation bar inset, so the last row can be
        // scrolled clear of the bottom edge.
        Spacer(Modifier.navigationBarsPadding().height(104.dp))
    }
}

// Notes tab: the search field, the filter chips, the guard banner, the notes list and the
// note editor sheets.
@Composable
private fun NotesVaultTab(
    state: MeuVaultState,
    repository: MeuRepository,
    incomingSharedText: String,
    onConsumeSharedText: () -> Unit,
) {
    val c = MeuTheme.colors
    var searchText by remember { mutableStateOf("") }
    // Kept as the state holder itself rather than only a delegate, because the chip items below
    // receive the holder, not its value.
    val activeFilterState = remember { mutableStateOf("all") }
    // The filter key: "all" or one of the note kinds listed in filters.
    val activeFilter by activeFilterState
    // A non-null note opens the edit sheet for that note; dismiss, save and delete all set it back
    // to null, which closes the sheet.
    var editingNote by remember { mutableStateOf<NoteEntity?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    // Body the create sheet starts with: shared text when it came from outside, or empty when
    // opened from the New Note button.
    var createPrefillBody by remember { mutableStateOf("") }
    // Ids of secret notes the user has chosen to show; the holder goes to each row so the row can
    // read and change the set.
    val revealedSecretIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val revealedSecretIds by revealedSecretIdsState
    // Text of the sensitive-key banner; null hides it. Every save sets it again, so a later save
    // without a warning clears it.
    var guardBanner by remember { mutableStateOf<String?>(null) }

    // Handle incoming shared text
    LaunchedEffect(incomingSharedText) {
        // The effect restarts whenever incomingSharedText changes. Blank text is ignored.
        // Non-blank text opens the create sheet with that text as the body, then reports it
        // consumed. If the same text came in twice in a row, the key would not change and the
        // sheet would not reopen.
        if (incomingSharedText.isNotBlank()) {
            createPrefillBody = incomingSharedText
            showCreateSheet = true
            onConsumeSharedText()
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is of every note in state, not of the filtered list shown below.
        MeuOverline("NOTES (${state.notes.size})")
        // Resets the prefill before opening, so text shared earlier does not reappear in a fresh
        // note.
        MeuButton(
            label = "New Note",
            onClick = {
                createPrefillBody = ""
                showCreateSheet = true
            },
            variant = MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.SM,
            icon = R.drawable.ic_meu_plus,
        )
    }

    // Plain search box with no label; every keystroke updates searchText and refilters the list
    // below on the next composition.
    MeuTextField(
        label = "",
        value = searchText,
        onValueChange = { searchText = it },
        placeholder = "Search notes by title, text, or tag...",
    )

    // "all" is the only entry that matches every note; the other four are compared with note.kind
    // exactly, case included.
    val filters = listOf("all", "quick", "daily", "meeting", "person")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per entry in filters, addressed by index; each chip gets the whole list and the
        // filter state holder.
        items(filters.size, NotesVaultKeyLambda({ it }, filters), NotesVaultContentTypeLambda(NotesVaultDefaultContentType, filters)) { NotesKindChipItem(filters, activeFilterState)(this, it) }
    }

    // The banner expands and fades in when guardBanner becomes non-null and shrinks out when it is
    // cleared.
    AnimatedVisibility(
        visible = guardBanner != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // During the exit animation guardBanner is already null, so this draws nothing and the
        // space collapses empty.
        guardBanner?.let {
            MeuPack {
                NotesVaultTabPackContent(c, it)
            }
        }
    }

    // A note passes when it matches the filter and the search. The search looks, ignoring case, in
    // title, body and tags joined with spaces. A note titled "Coffee" with tags "ideas" is found
    // by "coffee" or "IDEAS", and a blank search matches everything.
    val filteredNotes = state.notes.filter { n ->
        (activeFilter == "all" || n.kind == activeFilter) &&
            (searchText.isBlank() ||
                "${n.title} ${n.body} ${n.tags}".contains(searchText, ignoreCase = true))
    }

    // The same empty tile shows both when there are no notes and when the filter and search
    // exclude all of them.
    if (filteredNotes.isEmpty()) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                NotesVaultTabEmptyState(c)
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Divider above the first row; each row draws its own divider below, so every row ends
            // up boxed by lines.
            HorizontalDivider(thickness = 1.dp, color = c.borderSubtle)
            filteredNotes.forEach { note ->
                val isRevealed = revealedSecretIds.contains(note.id)
                // Tapping anywhere on the row opens the edit sheet for this note.
                MeuHairlineRow(
                    showDivider = true,
                    verticalPadding = 14.dp,
                    onClick = { editingNote = note },
                ) {
                    NotesVaultRowContent(
                        note = note,
                        isRevealed = isRevealed,
                        colors = c,
                        revealedSecretIds = revealedSecretIdsState,
                    )
                }
            }
        }
    }

    // Note Sheet (New)
    if (showCreateSheet) {
        // The draft starts with an empty id, empty title, kind "quick" and the prefill body. On
        // save, addNote's result decides the banner: a secret warning sets it, otherwise it is
        // cleared. The sheet then closes. A null onDelete makes the sheet show Cancel instead of
        // Delete.
        NoteEditorSheet(
            initial = NoteEntity(id = "", title = "", body = createPrefillBody, kind = "quick"),
            isNew = true,
            onDismiss = { showCreateSheet = false },
            onSave = { title, body, kind, tags, isSecret ->
                val saved = repository.addNote(title, body, kind, tags, isSecret)
                guardBanner = if (saved.secretWarning) {
                    "Looks like a sensitive key — automatically kept private from assistant and backups."
                } else null
                showCreateSheet = false
            },
            onDelete = null,
        )
    }

    // Note Sheet (Edit)
    editingNote?.let { note ->
        NoteEditorSheet(
            initial = note,
            isNew = false,
            onDismiss = { editingNote = null },
            onSave = { title, body, kind, tags, isSecret ->
                val updated = repository.updateNote(note.copy(title = title, body = body, kind = kind, tags = tags, isSecret = isSecret))
                guardBanner = if (updated.secretWarning) {
                    "Looks like a sensitive key — automatically kept private from assistant and backups."
                } else null
                editingNote = null
            },
            onDelete = {
                repository.deleteNote(note.id)
                editingNote = null
            },
        )
    }
}

/**
 * One sheet for both creating and editing. Drafts are seeded from initial and remembered per
 * initial, so passing a different note starts fresh drafts. Nothing reaches the repository here:
 * Save hands the five drafts to onSave as typed, and closing is left to the caller.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun NoteEditorSheet(
    initial: NoteEntity,
    isNew: Boolean,
    onDismiss: () -> Unit,
    onSave: (title: String, body: String, kind: String, tags: String, isSecret: Boolean) -> Unit,
    onDelete: (() -> Unit)?,
) {
    val c = MeuTheme.colors
    // Skipping the half-open state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on initial, so opening another note replaces the drafts instead of keeping the
    // previous note's edits.
    var title by remember(initial) { mutableStateOf(initial.title) }
    var body by remember(initial) { mutableStateOf(initial.body) }
    // The holder goes to the kind chips, which can change the draft kind; kind reads it back for
    // onSave.
    val kindState = remember(initial) { mutableStateOf(initial.kind) }
    val kind by kindState
    var tags by remember(initial) { mutableStateOf(initial.tags) }
    var isSecret by remember(initial) { mutableStateOf(initial.isSecret) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.page,
        contentColor = c.textPrimary,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        // imePadding keeps the fields above the keyboard and the scroll keeps the buttons
        // reachable when the body grows long.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MeuSheetHeader(
                title = if (isNew) "New note" else "Edit note",
                subtitle = "Saved privately on this phone.",
            )

            // The title may stay empty; it is passed to onSave as typed.
            MeuTextField(
                label = "Title (optional)",
                value = title,
                onValueChange = { title = it },
                placeholder = "Derived from first line if empty",
            )

            // Multi-line body with four visible lines at least; this is the only field that gates
            // Save.
            MeuTextField(
                label = "Note",
                value = body,
                onValueChange = { body = it },
                placeholder = "Write freely...",
                singleLine = false,
                minLines = 4,
            )

            // Kind chips
            val kinds = listOf("quick", "daily", "meeting", "person")
            // Offers the four kinds without "all", so a note always gets one concrete kind.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(kinds.size) { i ->
                    NoteEditorSheetKindChips(kinds, i, kindState)
                }
            }

            // Tags — comma-separated free-entry.
            MeuTextField(
                label = "Tags",
                value = tags,
                onValueChange = { tags = it },
                placeholder = "morning, coffee, ideas",
            )

            // Private toggle — hidden from the assistant and backups.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.surface)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The text column takes the width the switch leaves, with 10 dp kept before the
                // switch.
                Column(modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                ) {
                    Text(
                        text = "Lock as Private",
                        style = MeuTheme.type.labelM,
                        color = c.textPrimary,
                    )
                    Text(
                        text = "Hidden from assistant & backups",
                        style = MeuTheme.type.bodyS,
                        color = c.textSecondary,
                    )
                }
                // Starts from initial.isSecret and only changes the draft; the note changes once
                // Save is tapped.
                Switch(
                    checked = isSecret,
                    onCheckedChange = { isSecret = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = c.onClay,
                        checkedTrackColor = c.claySolid,
                    ),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Edit mode shows Delete, which calls onDelete directly without a confirmation;
                // create mode shows Cancel, which calls onDismiss.
                if (onDelete != null) {
                    MeuButton(
                        label = "Delete",
                        onClick = onDelete,
                        variant = MeuButtonVariant.DANGER,
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(0.65f),
                    )
                } else {
                    MeuButton(
                        label = "Cancel",
                        onClick = onDismiss,
                        variant = MeuButtonVariant.GHOST,
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(0.65f),
                    )
                }
                // Enabled only when the body has non-space characters, for example "  " keeps it
                // disabled. The body itself is passed untrimmed.
                MeuButton(
                    label = "Save Note",
                    onClick = {
                        onSave(title, body, kind, tags, isSecret)
                    },
                    modifier = Modifier.weight(1f),
                    size = MeuButtonSize.MD,
                    enabled = body.trim().isNotEmpty(),
                )
            }
            // Extra space under the buttons at the sheet's bottom edge.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Lists reminders with their completion toggles and opens a sheet to add one. The due time is
 * built from a preset offset, and the scheduling outcome the repository reports becomes a receipt
 * line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RemindersVaultTab(state: MeuVaultState, repo: MeuRepository) {
    val c = MeuTheme.colors
    // Opens the new-reminder sheet; the sheet's drafts are remembered inside its if block below.
    var sheet by remember { mutableStateOf(false) }
    // Message from the last save; nothing in this tab sets it back to null, so it stays until the
    // next save replaces it.
    var receipt by remember { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Counts only reminders not completed; three reminders with one done shows "2 OPEN".
        MeuOverline("REMINDERS (${state.reminders.count { !it.completed }} OPEN)")
        MeuButton("New Reminder", { sheet = true }, variant = MeuButtonVariant.PRIMARY, size = MeuButtonSize.SM, icon = R.drawable.ic_meu_plus)
    }
    // Receipt banner shown while receipt holds text.
    AnimatedVisibility(
        receipt != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        receipt?.let { line ->
            MeuPack(
                content = {
                    RemindersLeafTile(c, line)
                },
            )
        }
    }
    // Empty tile when there are no reminders at all; completed ones still count as present.
    if (state.reminders.isEmpty()) {
        MeuPack(
            content = {
                MeuPackTile(
                    tone = MeuPackTileTone.SURFACE,
                    content = {
                        RemindersEmptyContent(c)
                    },
                )
            },
        )
    } else {
        // Every reminder is listed, completed ones included, in the order state gives.
        Column(Modifier.fillMaxWidth()) {
            HorizontalDivider(thickness = 1.dp, color = c.borderSubtle)
            for (rem in state.reminders) {
                // Called once per reminder in the loop, so each title fades over 220 ms between
                // tertiary and primary when its completion flips.
                val titleColor by animateColorAsState(
                    targetValue = if (rem.completed) c.textTertiary else c.textPrimary,
                    animationSpec = tween(220),
                    label = "vault_rem_color",
                )
                // Tapping the row toggles completion, the same call as the check circle, so either
                // target works.
                MeuHairlineRow(Modifier, true, 13.dp, { repo.toggleReminderCompleted(rem.id) }) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Draws the current completion state; the toggle goes to the repository
                        // and the new state comes back through state.
                        MeuTactileCheckCircle(
                            checked = rem.completed,
                            onToggle = { repo.toggleReminderCompleted(rem.id) },
                        )
                        Column(Modifier.weight(1f)) {
                            // Completed titles are struck through as well as dimmed.
                            Text(
                                rem.title,
                                style = MeuTheme.type.bodyM.copy(
                                    textDecoration = if (rem.completed) TextDecoration.LineThrough else TextDecoration.None,
                                ),
                                color = titleColor,
                            )
                            // dueLabel is shown as stored, which for reminders added here is the
                            // preset's label text.
                            Text(rem.dueLabel, style = MeuTheme.type.monoS, color = c.textSecondary)
                        }
                        // A 32 dp tap target around the 16 dp close icon; tapping deletes the
                        // reminder at once, without confirmation.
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
    // Opening composes this block; closing removes it, so its remembered drafts are discarded.
    if (sheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        var reminderTitle by remember { mutableStateOf("") }
        // Index 1 preselects "In 2 hours". This state and `reminderTitle` are remembered inside
        // `if (sheet)`, so both reset each time the sheet closes and reopens.
        val timePresetState = remember { mutableIntStateOf(1) }
        // Index into timeOptions; the preset chips change it through timePresetState.
        val timePreset by timePresetState
        // Preset labels with their offset from now in milliseconds.
        val timeOptions = remember { reminderTimeOptions() }
        // A swipe or tap outside only closes the sheet; nothing is saved.
        ModalBottomSheet(
            onDismissRequest = { sheet = false },
            sheetState = sheetState,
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
                MeuSheetHeader("New reminder", "Scheduled locally on this phone.")
                // The reminder title; Save is enabled only when it has non-space characters.
                MeuTextField(
                    "What should MEU remind you about?",
                    reminderTitle,
                    { reminderTitle = it },
                    placeholder = "Coffee with Sara or stretch after run",
                )
                // One chip per preset, each given its index and the shared preset holder.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    timeOptions.forEachIndexed { index, opt ->
                        val label = opt.first
                        item {
                            RemindersPresetChip(label, index, timePresetState)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MeuButton("Cancel", { sheet = false }, modifier = Modifier.weight(0.6f), variant = MeuButtonVariant.GHOST, size = MeuButtonSize.MD)
                    // The due time is the tap moment plus the preset's offset, for example "In 2
                    // hours" tapped at 10:00 gives 12:00. The title goes to addReminder untrimmed
                    // and the preset label becomes the stored due label.
                    MeuButton("Save Reminder", {
                        val preset = timeOptions[timePreset]
                        val due = System.currentTimeMillis() + preset.second
                        val outcome = repo.addReminder(reminderTitle, preset.first, due)
                        // The when has no else, so these three branches cover every value
                        // outcome.second can take. An exact alarm, a fallback schedule and no
                        // scheduling result each get their own wording.
                        receipt = when (outcome.second) {
                            AlarmScheduleOutcome.SCHEDULED_EXACT -> "Reminder set for ${preset.first}."
                            AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER -> "Saved — MEU will notify you for ${preset.first}."
                            null -> "Reminder saved for ${preset.first}."
                        }
                        // Closing after the save drops the drafts, so the next opening starts
                        // empty on "In 2 hours".
                        sheet = false
                    }, modifier = Modifier.weight(1f), icon = R.drawable.ic_meu_bell, size = MeuButtonSize.MD, enabled = reminderTitle.trim().isNotEmpty())
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Shows the goal list, then a movement section. The section offers permission setup until the
 * fitness module is active with its permission, and shows the fitness panel after that. A sheet
 * adds new goals.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GoalsAndFitnessTab(state: MeuVaultState, repository: MeuRepository) {
    val colors = MeuTheme.colors

    // Opens the add-goal sheet, whose fields are remembered inside its if block and so reset on
    // each opening.
    var showAddGoalSheet by remember { mutableStateOf(false) }

    // Goals section
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The count includes every goal, whichever of the two row styles it gets below.
        MeuOverline("GOALS (${state.goals.size})")
        MeuButton("Add Goal", { showAddGoalSheet = true }, variant = MeuButtonVariant.PRIMARY, size = MeuButtonSize.SM, icon = R.drawable.ic_meu_plus)
    }

    // Placeholder tile shown only when there are no goals.
    if (state.goals.isEmpty()) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(painterResource(R.drawable.ic_meu_bookmark), null, modifier = Modifier.size(18.dp), tint = colors.textLabel)
                    Text("Build a steady Momentum", style = MeuTheme.type.stackTitle.copy(color = colors.textPrimary))
                    Text("Gather small episodes of routine, goal progress, or craft upkeep here and let your identity compound gently over time.", style = MeuTheme.type.body.copy(color = colors.textMuted))
                }
            }
        }
    } else {
        // One surface tile per goal, in the order state gives.
        MeuPack {
            state.goals.forEach { goal ->
                MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                    // The streak is the count of positive adjustments the repository keeps, not
                    // derived from progress.
                    val days = goal.streakDays
                    // Units "steps" or "tracks", any case, for example "Steps", get a read-only
                    // bar; every other unit gets the step buttons instead.
                    val isHealth = goal.unit.equals("steps", ignoreCase = true) || goal.unit.equals("tracks", ignoreCase = true)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.weight(1f)
                            ) {
                                // Small round marker before the title.
                                Box(
                                    modifier = Modifier.size(6.dp).background(colors.textSecondary, CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                // One line with an ellipsis; fill = false lets a short title stay
                                // narrow while a long one stops before the badges.
                                Text(
                                    goal.title,
                                    style = MeuTheme.type.tile.copy(color = colors.textPrimary),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                            }
                            
                            // Condensed streak and unit badges
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.wrapContentWidth()
                            ) {
                                // The flame badge appears from two days up; a streak of 0 or 1
                                // shows only the unit badge.
                                if (days >= 2) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                                    ) {
                                        Text("🔥", style = MeuTheme.type.overline, lineHeight = 10.sp)
                                        Text(
                                            "$days",
                                            style = MeuTheme.type.overline.copy(color = colors.accent, fontWeight = FontWeight.SemiBold),
                                            lineHeight = 10.sp
                                        )
                                    }
                                }
                                // The unit badge always shows, after the streak badge when there
                                // is one.
                                Text(
                                    goal.unit,
                                    style = MeuTheme.type.overline.copy(color = colors.accent),
                                    maxLines = 1,
                                    modifier = Modifier
                                        .background(colors.accentSurface, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                )
                            }
                        }
                        
                        // Progress bar / values row
                        if (isHealth) {
                            // Bar row for step-like goals: the bar takes the spare width and the
                            // numbers sit at its right.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Green once the target is positive and reached, for example 8000
                                // / 8000 steps. A target of 0 always keeps the accent tone.
                                MeuBar(value = goal.progressFraction, tone = if (goal.targetValue > 0 && goal.currentValue >= goal.targetValue) BarTone.SUCCESS else BarTone.ACCENT, modifier = Modifier.weight(1f))
                                // toInt drops fractions, so 7999.9 prints as 7999.
                                Text(
                                    text = "${goal.currentValue.toInt()} / ${goal.targetValue.toInt()} ${goal.unit}",
                                    style = MeuTheme.type.overline.copy(fontWeight = FontWeight.Bold, color = colors.textSecondary)
                                )
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The step row's children are laid out directly in this Row and
                                // take its 8 dp spacing; progress text comes from GoalResolver.
                                GoalStepRow(goal = goal, repository = repository, formatProgress = GoalResolver::formatProgress)
                            }
                        }
                    }
                }
            }
        }
    }

    // Fitness Module section
    val hasFitness = state.isModuleActiveWithPermission("fitness")
    // The movement heading always shows, whether or not the fitness module is active.
    MeuOverline("MOVEMENT")
    // Until isModuleActiveWithPermission("fitness") is true, the tab shows setup tiles instead of
    // the fitness panel.
    if (!hasFitness) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                // The first setup tile's content comes from GoalsAndFitnessTabMovementTile, given
                // colors and the repository.
                with(GoalsAndFitnessTabMovementTile(colors, repository)) { invoke() }
            }
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                // The launcher is registered during composition, so its callback outlives the tap.
                // A grant records the permission and installs the default step goal. A denial
                // records false and adds no goal.
                val pedometerPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission()
                ) { isGranted ->
                    repository.setModulePermission("fitness", isGranted)
                    if (isGranted) {
                        repository.installDefaultStepGoal()
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(painterResource(R.drawable.ic_meu_activity), null, modifier = Modifier.size(18.dp), tint = colors.textLabel)
                    Text("Hardware Step Tracking", style = MeuTheme.type.stackTitle.copy(color = colors.textPrimary))
                    Text(
                        "Sync with standard physical step counter sensor (TYPE_STEP_DETECTOR) for passive motion logging. This automatically updates your daily step goal progression.",
                        style = MeuTheme.type.body.copy(color = colors.textMuted)
                    )
                    // From Android 10 (API Q) ACTIVITY_RECOGNITION is a runtime permission, so the
                    // system dialog is shown. On older versions there is nothing to ask, and the
                    // permission is recorded as granted with the default goal installed right
                    // away.
                    MeuButton(
                        label = "Allow Activity Permissions",
                        onClick = {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                pedometerPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                            } else {
                                repository.setModulePermission("fitness", true)
                                repository.installDefaultStepGoal()
                            }
                        },
                        variant = MeuButtonVariant.PRIMARY,
                        size = MeuButtonSize.MD,
                        icon = R.drawable.ic_meu_activity,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    } else {
        // Once the module is active, the panel is given every fitness log and does its own
        // filtering by metric and date.
        FitnessModulePanel(state.fitnessLogs, repository)
    }

    // Drafts start as "Routine", "5" and "sessions" each time the sheet opens.
    if (showAddGoalSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        var goalTitle by remember { mutableStateOf("") }
        var goalCategory by remember { mutableStateOf("Routine") }
        // Kept as text because the field edits a string; it is parsed only on save.
        var goalTarget by remember { mutableStateOf("5") }
        var goalUnit by remember { mutableStateOf("sessions") }

        ModalBottomSheet(
            onDismissRequest = { showAddGoalSheet = false },
            sheetState = sheetState,
            containerColor = colors.page,
            contentColor = colors.textPrimary,
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                MeuSheetHeader("New goal", "Build a steady habit at your own pace.")

                MeuTextField(
                    label = "Goal title",
                    value = goalTitle,
                    onValueChange = { goalTitle = it },
                    placeholder = "Morning runs this week"
                )

                MeuTextField(
                    label = "Category",
                    value = goalCategory,
                    onValueChange = { goalCategory = it },
                    placeholder = "Routine, Health, Craft"
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MeuTextField(
                        label = "Target",
                        value = goalTarget,
                        onValueChange = { goalTarget = it },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    MeuTextField(
                        label = "Unit",
                        value = goalUnit,
                        onValueChange = { goalUnit = it },
                        modifier = Modifier.weight(1f)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MeuButton(
                        label = "Cancel",
                        onClick = { showAddGoalSheet = false },
                        variant = MeuButtonVariant.GHOST,
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(0.6f)
                    )
                    // A target that does not parse, such as "" or "abc", falls back to 5.0; "12.5"
                    // gives 12.5. The title is passed untrimmed, and the button is enabled only if
                    // it has non-space characters.
                    MeuButton(
                        label = "Save Goal",
                        enabled = goalTitle.trim().isNotEmpty(),
                        onClick = {
                            val targetNum = goalTarget.toDoubleOrNull() ?: 5.0
                            repository.addGoal(goalTitle, goalCategory, targetNum, goalUnit)
                            showAddGoalSheet = false
                        },
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Draws a seven-day chart and quick-add controls for one metric at a time, and opens a sheet to
 * log a typed amount. Metric choice and the sheet flag are local state, handed as holders to the
 * content builder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FitnessModulePanel(
    logs: List<FitnessLogEntity>,
    repository: MeuRepository
) {
    val colors = MeuTheme.colors
    // Starts on steps; must only ever hold one of the four keys of metrics below.
    val selectedMetricState = remember { mutableStateOf("steps") }
    val selectedMetric by selectedMetricState
    // Holder form so the content builder can open the log sheet; showLogSheet below reads and
    // writes the same state.
    val showLogSheetState = remember { mutableStateOf(false) }
    var showLogSheet by showLogSheetState

    // Each key maps to its label, unit and two quick amounts with their button labels, for example
    // "water" gives Water, L, then 0.5 as "+0.5L" and 1.0 as "+1L".
    val metrics = mapOf(
        "steps" to Triple("Steps", "steps", listOf(2000.0 to "+2k", 5000.0 to "+5k")),
        "workout" to Triple("Workout", "min", listOf(30.0 to "+30m", 45.0 to "+45m")),
        "water" to Triple("Water", "L", listOf(0.5 to "+0.5L", 1.0 to "+1L")),
        "sleep" to Triple("Sleep", "h", listOf(7.0 to "7h", 8.0 to "8h"))
    )
    // Throws if selectedMetric is not one of the four keys above, so the metric chips must only set
    // "steps", "workout", "water" or "sleep".
    val meta = metrics[selectedMetric]!!
    val metricLabel = meta.first
    val metricUnit = meta.second
    val quickButtons = meta.third

    // Calculate chart values for the last 7 days
    val chartData = remember(logs, selectedMetric) {
        // Locale.US keeps the digits and weekday names fixed whatever the phone's language, so the
        // date matches the dateIso strings compared below.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dayFormat = SimpleDateFormat("EEE", Locale.US)
        val cal = Calendar.getInstance()
        
        (6 downTo 0).map {
            // Each day works on a fresh copy, so cal stays at now and every offset is counted from
            // today.
            val copy = cal.clone() as Calendar
            copy.add(Calendar.DAY_OF_YEAR, -it)
            val date = copy.time
            val isoDate = df.format(date)
            val shortDay = dayFormat.format(date).take(2)
            // Sums every log of this metric on that exact date string; a day with no logs totals
            // 0.0.
            val totalOnDate = logs.filter { it.metric == selectedMetric && it.dateIso == isoDate }.sumOf { it.value }
            Triple(isoDate, shortDay, totalOnDate)
        }
    }

    // Largest daily total, raised to at least 1.0, for example a best day of 0.5 L gives 1.0 and
    // an empty week gives 1.0.
    val maxVal = chartData.maxOfOrNull { it.third }?.coerceAtLeast(1.0) ?: 1.0
    // The last entry is today, given the oldest-first order above.
    val todayVal = chartData.lastOrNull()?.third ?: 0.0

    MeuPack {
        // The builder receives the derived chart values, the selected metric's label, unit and
        // quick buttons, and both state holders; it is applied to the pack's receiver scope.
        FitnessModulePanelContent(
            logs,
            metrics,
            colors,
            chartData,
            maxVal,
            metricLabel,
            todayVal,
            metricUnit,
            selectedMetricState,
            quickButtons,
            repository,
            showLogSheetState
        )(this)
    }

    // The input is remembered inside this block, so each opening starts with an empty amount.
    if (showLogSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        var valueInput by remember { mutableStateOf("") }
        val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        // Remembered once; it writes the sheet flag through the delegate, so it stays current
        // across recompositions.
        val onDismiss = remember { { showLogSheet = false } }

        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            shape = sheetShape,
            containerColor = colors.page,
            contentColor = colors.textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                MeuSheetHeader(
                    title = "Log $metricLabel",
                    subtitle = "Saved privately to your 7-day rhythm."
                )
                // Decimal keyboard; the unit in the label follows the selected metric, for example
                // "Amount (L)" for water.
                MeuTextField(
                    label = "Amount ($metricUnit)",
                    value = valueInput,
                    onValueChange = { valueInput = it },
                    placeholder = if (selectedMetric == "steps") "4000" else "30",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val onCancel = remember { { showLogSheet = false } }
                    MeuButton("Cancel", onCancel, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
                    
                    // Save needs a positive number: "" and "abc" count as 0.0 and "-2" is
                    // negative, so all three disable it; "0.5" enables it.
                    val isValid = (valueInput.toDoubleOrNull() ?: 0.0) > 0.0
                    // Remembered per repository and unit. valueInput and selectedMetric are read
                    // through their state delegates when tapped, so the current text and metric
                    // are used. The amount is parsed again, logged only if it parses, and the
                    // sheet closes either way.
                    val saveAction = remember(repository, metricUnit) {
                        {
                            valueInput.toDoubleOrNull()?.let { amount ->
                                repository.addFitnessLog(selectedMetric, amount, metricUnit)
                            }
                            showLogSheet = false
                        }
                    }
                    MeuButton("Save Log", saveAction, Modifier.weight(1f), size = MeuButtonSize.MD, enabled = isValid)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Shows an intro tile and then one tile per module, ordered by sortOrder ascending.
 */
@Composable
private fun ModuleStudioTab(
    state: MeuVaultState,
    repo: MeuRepository,
) {
    val colors = MeuTheme.colors
    // sortedBy is stable, so modules with equal sortOrder keep the order state gives.
    val modules = state.modules.sortedBy { it.sortOrder }
    MeuPack {
        MeuPackTile(tone = MeuPackTileTone.SUNKEN) {
            with(ModuleStudioTabIntro(colors)) { invoke() }
        }
        modules.forEachIndexed { index, module ->
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                // Each tile gets its position and the whole sorted list, along with the module
                // itself.
                ModuleStudioTile(module, repo, colors, index, modules)
            }
        }
    }
}

// The clock presets reach 18:00 today and 09:00 tomorrow. The Vault and Today reminder sheets
// both offer these.
internal fun reminderTimeOptions(): List<Pair<String, Long>> =
            listOf(
                "In 30 min" to 30 * 60_000L,
                "In 2 hours" to 120 * 60_000L,
                "Today · 18:00" to msUntilClock(18, 0),
                "Tomorrow · 09:00" to msUntilClock(9, 1),
            )

// Milliseconds from now until hour:00 on the day daysAhead days from today.
internal fun msUntilClock(hour: Int, daysAhead: Int): Long {
    // Read once, so the calendar and the subtraction below use the same instant.
    val now = System.currentTimeMillis()
    // Days are added first, then the clock is set to hour:00:00.000. At 14:20, msUntilClock(18, 0)
    // gives 3 h 40 min = 13,200,000 ms, and msUntilClock(9, 1) gives 18 h 40 min = 67,200,000 ms.
    val at = Calendar.getInstance().apply {
        timeInMillis = now
        // DAY_OF_YEAR addition carries over month and year ends, so one day after 31 December
        // lands on 1 January.
        add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // The offset is relative to now; callers add it to their own current time to get the due
    // moment.
    return at.timeInMillis - now
}

// Whole numbers print without decimals, others with one decimal place.
internal fun formatVal(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

// The two tones of the goal bar: accent while under way, success once the target is reached.
internal enum class BarTone { ACCENT, SUCCESS }

// A thin bar filled to value, a fraction in 0..1.
@Composable
internal fun MeuBar(value: Float, tone: BarTone, modifier: Modifier = Modifier) {
    val colors = MeuTheme.colors
    // The 6 dp sunken track with 3 dp corners, which makes the ends fully round.
    Box(modifier.height(6.dp).clip(RoundedCornerShape(3.dp)).background(colors.sunken)) {
        // The fill covers value times the track's width in the chosen tone, for example 0.25 fills
        // the left quarter.
        Box(Modifier.fillMaxWidth(value).height(6.dp).background(if (tone == BarTone.SUCCESS) colors.success else colors.accent))
    }
}

/**
 * formatProgress is passed as a function reference to GoalStepRow. It prints current and target
 * through formatVal, so 3.0 of 5.0 runs reads "3 / 5 runs" and 2.5 reads "2.5 / 5 runs".
 */
internal object GoalResolver {
    // Reads "3 / 5 runs"; whole numbers print without decimals.
    fun formatProgress(goal: GoalEntity): String =
        "${formatVal(goal.currentValue)} / ${formatVal(goal.targetValue)} ${goal.unit}"
}

// The step row of a counted goal: one less, the progress, one more, and removing the goal.
@Composable
internal fun GoalStepRow(goal: GoalEntity, repository: MeuRepository, formatProgress: (GoalEntity) -> String) {
    // Emits no layout of its own: the four children go straight into the caller's Row. The minus
    // and plus buttons send steps of -1.0 and +1.0 to the repository, and the text is redrawn from
    // the new state.
    MeuButton("−1", { repository.adjustGoalProgress(goal.id, -1.0) }, variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.SM)
    // Progress text comes from the formatter the caller supplies.
    Text(formatProgress(goal), style = MeuTheme.type.monoS, color = MeuTheme.colors.textSecondary)
    MeuButton("+1", { repository.adjustGoalProgress(goal.id, 1.0) }, variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.SM)
    // Removes the goal at once, without confirmation.
    MeuButton("Remove", { repository.deleteGoal(goal.id) }, variant = MeuButtonVariant.GHOST, size = MeuButtonSize.SM)
}
