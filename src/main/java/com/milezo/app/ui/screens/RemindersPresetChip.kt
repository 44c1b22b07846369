/*
 * Draws one chip of a single-select preset row: it shows as selected when the shared state holds
 * its index, and a click stores that index there.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.milezo.app.ui.components.MeuChip

@Composable
internal fun LazyItemScope.RemindersPresetChip(
    label: String,
    idx: Int,
    presetIndex: MutableIntState
) {
    // The click lambda is remembered per idx, so recompositions reuse it.
    MeuChip(
        label = label,
        selected = presetIndex.intValue == idx,
        onClick = remember(idx) { { presetIndex.intValue = idx } }
    )
}
