package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milezo.app.data.CardEntity
import com.milezo.app.data.MeuRepository

// Small state readers and writers for the CardScreen, and a helper that selects a card
// through the repository.
private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing a MutableState value schedules recomposition of every composable that read it, so
 * writers should run from event handlers rather than during composition.
 */
private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPair13(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value
internal fun readPair16(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value

/**
 * idx must be a valid index into records, or the lookup throws before anything is selected.
 */
private fun selectCardAt25(repository: MeuRepository, records: List<CardEntity>, showSortDialog: MutableState<Pair<Boolean, String>?>, idx: Int) {
    repository.selectActiveCard(records[idx].id)
    // This runs only after selectActiveCard returns, so if that call throws, showSortDialog keeps
    // its current pair.
    setCardPairState(showSortDialog, null)
}

/**
 * Reading value inside a composable subscribes that scope to later changes.
 */
internal fun readText30(state: MutableState<String>): String = state.value
internal fun readText34(state: MutableState<String>): String = state.value
internal fun readText38(state: MutableState<String>): String = state.value
internal fun readText42(state: MutableState<String>): String = state.value
internal fun readText45(state: MutableState<String>): String = state.value
internal fun readText48(state: MutableState<String>): String = state.value
internal fun readText51(state: MutableState<String>): String = state.value
internal fun readText54(state: MutableState<String>): String = state.value
internal fun readText57(state: MutableState<String>): String = state.value
internal fun readFlag60(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlag61(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readText63(state: MutableState<String>): String = state.value
private fun readText69(state: MutableState<String>): String = state.value
private fun readText72(state: MutableState<String>): String = state.value
