/*
 * Draws one filter chip from a label list; it shows as selected when the shared label state
 * matches, and a click writes its own label into that state.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milezo.app.ui.components.MeuChip

@Composable
internal fun LazyItemScope.PeopleScreenFilterChip(
    index: Int,
    items: List<Pair<String, Int?>>,
    selectedFilterLabel: MutableState<String>,
) {
    // Only the label is used; the paired Int plays no part in selection.
    val (label, _) = items[index]
    val selected = selectedFilterLabel.value == label
    MeuChip(
        label = label,
        selected = selected,
        onClick = remember(label) { { selectedFilterLabel.value = label } },
    )
}
