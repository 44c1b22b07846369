package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.R
import com.milezo.app.ui.components.MeuChip

// `content` block of the wrapping focus-pill `FlowRow`: one
// `MeuChip` per pill, with a check icon when selected. Clicking a
// chip toggles its id in the selected set.
@OptIn(ExperimentalLayoutApi::class)
internal class OnboardingFocusPillsRow(
    private val pills: List<OnboardingFocusPill>,
    private val selectedFocusIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope,
    ) {

        // Pills that share an id share one selected flag, so they toggle together.
        for (pill in pills) {
            val selected = pill.id in selectedFocusIds.value
            // The click handler uses the `selected` value from this composition, so each click
            // flips the id once: it is removed if present and added if absent.
            MeuChip(
                label = pill.label,
                selected = selected,
                onClick = {
                    selectedFocusIds.value =
                        if (selected) selectedFocusIds.value - pill.id
                        else selectedFocusIds.value + pill.id
                },
                leadingIcon =
                    if (selected) R.drawable.ic_meu_check else null,
            )
        }
    }
}
