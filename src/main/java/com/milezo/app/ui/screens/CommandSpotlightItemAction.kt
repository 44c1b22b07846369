/*
 * Wraps a call to commandSpotlightSheetAction in an object that can be passed as a no-argument
 * function, capturing its message entity, callbacks, repository and state when constructed.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milezo.app.data.ChatMessageEntity
import com.milezo.app.data.MeuRepository

class CommandSpotlightItemAction(
    private val entity: ChatMessageEntity,
    private val onClick: () -> Unit,
    private val onResult: Function2<*, *, *>,
    private val onSelected: (CommandAutocompleteEntry) -> Unit,
    private val onDismiss: Function1<*, *>,
    private val repository: MeuRepository,
    private val state: MutableState<*>
) : () -> Unit {
    /**
     * Each call forwards the same captured values, in constructor order.
     */
    override fun invoke() = commandSpotlightSheetAction(entity, onClick, onResult, onSelected, onDismiss, repository, state)
}
