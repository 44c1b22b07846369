/*
 * Draws the chip for one entry of a lazy list of note kinds. The chip is marked selected when its
 * kind string equals the shared selectedKind value. A click hands the same kind and state to
 * NotesVaultTabKindAction.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.ui.components.MeuChip

internal class NotesKindChipItem(
    private val items: List<String>,
    private val selectedKind: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val kind = items[index]
        // Only the first character is uppercased, so "text" shows as "Text", and an empty kind
        // stays empty.
        val label = kind.replaceFirstChar { it.uppercase() }
        MeuChip(
            label = label,
            selected = selectedKind.value == kind,
            onClick = NotesVaultTabKindAction(kind, selectedKind),
        )
    }
}
