/*
 * Draws the chip at a list index; tapping it stores that item's id in the shared provider state.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.ui.components.MeuChip

class SettingsItemContent(
    private val items: List<Pair<String, String>>,
    private val llmProvider: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (id, label) = items[index]
        // Selection is recomputed from the state on each composition, so a tap also moves which
        // chip shows as selected.
        val sel = llmProvider.value == id
        MeuChip(
            label = label,
            selected = sel,
            onClick = { llmProvider.value = id },
        )
    }
}
