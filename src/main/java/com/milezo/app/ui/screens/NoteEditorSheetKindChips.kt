package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.milezo.app.ui.components.MeuChip

@Composable
internal fun LazyItemScope.NoteEditorSheetKindChips(
    items: List<String>,
    index: Int,
    kindState: MutableState<String>,
) {
    // index must lie within items, or the lookup throws.
    val kind = items[index]
    // Only the first character is capitalised, so "note" shows as "Note"; an empty kind stays
    // empty.
    val label = kind.replaceFirstChar { it.uppercase() }
    val selected = kindState.value == kind
    // Keyed on both state and kind, so the click lambda survives recomposition and is rebuilt
    // only when either changes.
    val action = remember(kindState, kind) { NoteKindAction(kind, kindState) }
    MeuChip(
        label = label,
        selected = selected,
        onClick = action,
    )
}
