/*
 * Wraps a keyboard action callback in an object: it holds the sending flag, haptics, coroutine
 * scope, input text state and repository, and on each invocation forwards them, with the received
 * action scope, to handleKeyboardAction.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milezo.app.data.MeuRepository
import kotlinx.coroutines.CoroutineScope

class AssistantKeyboardAction(
    val isSending: MutableState<Boolean>,
    val haptic: HapticFeedback,
    val coroutineScope: CoroutineScope,
    val inputText: MutableState<String>,
    val repository: MeuRepository
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(actionScope: KeyboardActionScope) = handleKeyboardAction(
        isSending = isSending,
        haptic = haptic,
        coroutineScope = coroutineScope,
        inputText = inputText,
        repository = repository,
        actionScope = actionScope
    )
}
