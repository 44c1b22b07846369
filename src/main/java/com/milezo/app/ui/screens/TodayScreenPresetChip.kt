/*
 * Draws one chip of a single-choice group. All chips share presetIdx, so tapping one stores its
 * idx and deselects the rest.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.milezo.app.ui.components.MeuChip

@Composable
internal fun LazyItemScope.TodayScreenPresetChip(
    label: String,
    idx: Int,
    presetIdx: MutableIntState,
) {
    MeuChip(
        label,
        presetIdx.intValue == idx,
        onClick = { presetIdx.intValue = idx },
    )
}
