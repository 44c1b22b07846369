package com.milezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.milezo.app.data.NoteEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuTheme

/**
 * Bottom-sheet editor that holds edits in local state and hands them out only through onSave.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun NoteEditorSheet(
    initial: NoteEntity,
    isNew: Boolean,
    onDismiss: () -> Unit,
    onSave: (title: String, body: String, kind: String, tags: String, isSecret: Boolean) -> Unit,
    onDelete: (() -> Unit)?,
) {
    val c = MeuTheme.colors
    // Opens straight to full height, with no half-expanded stop for the editor.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on initial, so passing a different note resets every field; the same note keeps
    // in-progress edits across recompositions.
    var title by remember(initial) { mutableStateOf(initial.title) }
    var body by remember(initial) { mutableStateOf(initial.body) }
    var kind by remember(initial) { mutableStateOf(initial.kind) }
    var tags by remember(initial) { mutableStateOf(initial.tags) }
    var isSecret by remember(initial) { mutableStateOf(initial.isSecret) }

    // Dismissing by swipe or scrim calls onDismiss without onSave, so unsaved edits are dropped.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.page,
        contentColor = c.textPrimary,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        // imePadding sits before verticalScroll so the scroll viewport shrinks above the keyboard.
        // The final padding applies inside the scrolled content.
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

            MeuTextField(
                label = "Title (optional)",
                value = title,
                onValueChange = { title = it },
                placeholder = "Derived from first line if empty",
            )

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
            // Tapping a chip replaces kind with that entry; only one kind is ever held.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(kinds) { k ->
                    NoteKindChip(kind = k, selected = kind, onClick = { kind = k })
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
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                    .background(c.surface)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1 lets the labels take the leftover width and wrap, so the Switch stays
                // pinned at the end.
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
                // A null onDelete swaps the slot for Cancel. Either button takes weight 0.65
                // against Save's 1, so Save gets about 61% of the row's width.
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
                // Enabled only when the body has a non-whitespace character. Title and tags go out
                // exactly as typed, untrimmed, so an empty title reaches onSave as "".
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
            // Keeps a gap under the buttons at the end of the scrolled content.
            Spacer(Modifier.height(10.dp))
        }
    }
}
