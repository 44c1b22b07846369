package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NoteKindAction(
    private val k: String,
    private val kindDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Writes k into the shared kind state, returning Unit to match () -> Unit.
     */
    override fun invoke() = run { kindDelegate.value = k; Unit }
}
