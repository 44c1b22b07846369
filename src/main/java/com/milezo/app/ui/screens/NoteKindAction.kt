package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NoteKindAction(
    private val kind: String,
    private val kindState: MutableState<String>,
) : () -> Unit {
    /**
     * Writes kind into the shared kind state.
     */
    override fun invoke() {
        kindState.value = kind
    }
}
