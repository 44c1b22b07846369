/*
 * A callable click handler that holds one kind and the shared selection state.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

// Makes [kind] the selected kind filter.
internal class NotesVaultTabKindAction(
    private val kind: String,
    private val selectedKind: MutableState<String>,
) : Function0<Unit> {

    override fun invoke() {
        // Tapping the same kind again rewrites the same value, so there is no toggle back to
        // unselected.
        selectedKind.value = kind
    }
}
