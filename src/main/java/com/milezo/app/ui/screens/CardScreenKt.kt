package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Setters for the card screen's remembered state
internal fun setPairState2(state: MutableState<Pair<Boolean, String>>, pair: Pair<Boolean, String>) {
    // The flag and the text are replaced in one write, so no reader ever sees one updated without
    // the other.
    state.value = pair
}

internal fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState4(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState5(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState6(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState7(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState8(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState9(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState10(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState11(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState12(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPairState(state: MutableState<Pair<Boolean, String>>, pair: Pair<Boolean, String>) {
    state.value = pair
}

// Readers for the visiting-card flip animation state
private fun isFlipped(state: State<Boolean>): Boolean = state.value

/**
 * Reading value inside a composable subscribes that scope, so it recomposes whenever the progress
 * changes; read it as late as possible to keep recomposition narrow.
 */
private fun flipProgress(state: State<Float>): Float = state.value

private fun flipProgress2(state: State<Float>): Float = state.value
