/*
 * A function object that, when invoked, writes its fixed label into the shared selectedFilterLabel
 * state.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

private class SelectFilterAction(
    private val label: String,
    private val selectedFilterLabel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedFilterLabel.value = label
    }
}
