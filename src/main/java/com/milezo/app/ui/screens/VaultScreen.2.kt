package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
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
import com.milezo.app.ui.theme.MeuTheme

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
    var activeFilter by remember { mutableStateOf("all") }
    var editingNote by remember { mutableStateOf<NoteEntity?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    var createPrefillBody by remember { mutableStateOf("") }
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var guardBanner by remember { mutableStateOf<String?>(null) }

    // Handle incoming shared text
    LaunchedEffect(incomingSharedText) {
        // Blank text never opens the sheet, so a cleared or whitespace-only share does nothing.
        if (incomingSharedText.isNotBlank()) {
            createPrefillBody = incomingSharedText
            showCreateSheet = true
            // Runs after the sheet state is set. If the caller then clears the text, the effect
            // reruns with the new key and the blank check stops it.
            onConsumeSharedText()
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is all notes in the state, not the filtered list.
        MeuOverline("NOTES (${state.notes.size})")
        MeuButton(
            text = "New Note",
            onClick = {
                createPrefillBody = ""
                showCreateSheet = true
            },
            variant = MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.SM,
            leadingIcon = R.drawable.ic_meu_plus,
        )
    }

    MeuTextField(
        label = "",
        value = searchText,
        onValueChange = { searchText = it },
        placeholder = "Search notes by title, text, or tag...",
    )

    // These strings are compared directly with NoteEntity.kind. "all" is the only value that skips
    // the kind test.
    val filters = listOf("all", "quick", "daily", "meeting", "person")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(filters) { filter ->
            FilterChipItem(filter, activeFilter) {
                activeFilter = filter
            }
        }
    }

    AnimatedVisibility(
        visible = guardBanner != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        guardBanner?.let {
            MeuPack {
                GuardBannerContent(c, it)
            }
        }
    }

    // A note passes when its kind matches the chip ("all" skips that check) and the search text is
    // found, ignoring case, in title, body and tags joined by spaces. A match can span fields:
    // title "Plan" and body "tax" give "Plan tax …", so the search "plan tax" finds it.
    val filteredNotes = state.notes.filter { n ->
        (activeFilter == "all" || n.kind == activeFilter) &&
            (searchText.isBlank() ||
                "${n.title} ${n.body} ${n.tags}".contains(searchText, ignoreCase = true))
    }

    // Shown both when there are no notes and when the filter and search exclude every note.
    if (filteredNotes.isEmpty()) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                EmptyVaultContent(c)
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
        ) {
            HorizontalDivider(thickness = 1.dp, color = c.borderSubtle)
            filteredNotes.forEach { note ->
                val isSelected = selectedIds.contains(note.id)
                MeuHairlineRow(
                    dividerTop = true,
                    verticalPadding = 14.dp,
                    onClick = { editingNote = note },
                ) {
                    NoteRowContent(
                        note = note,
                        isSelected = isSelected,
                        c = c,
                        setSelectedIds = { transform -> selectedIds = transform(selectedIds) },
                    )
                }
            }
        }
    }

    // Note Sheet (New)
    if (showCreateSheet) {
        // The empty id and "quick" kind only seed the editor. addNote receives the separate
        // fields, not this entity. A save without a secret warning sets guardBanner to null,
        // clearing an earlier banner.
        NoteEditorSheet(
            note = NoteEntity(id = "", title = "", body = createPrefillBody, kind = "quick"),
            isNew = true,
            onDismiss = { showCreateSheet = false },
            onSave = { title, body, kind, tags, pinned ->
                val saved = repository.addNote(title, body, kind, tags, pinned)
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
            note = note,
            isNew = false,
            onDismiss = { editingNote = null },
            onSave = { title, body, kind, tags, pinned ->
                val updated = repository.updateNote(note.copy(title = title, body = body, kind = kind, tags = tags, pinned = pinned))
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
