package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milezo.app.data.MeuAssistantEngine

suspend fun pingCloud(
    cloudUrl: MutableState<String>,
    pingStatus: MutableState<Pair<Boolean, String>?>,
    pinging: MutableState<Boolean>,
) {
    val url = cloudUrl.value
    // A health call that throws counts as unreachable, so pinging is cleared on every outcome.
    pingStatus.value = runCatching { MeuAssistantEngine.pingCloudHealth(url) }
        .fold({ res -> res.ok to res.summary }, { false to "Could not reach that address" })
    pinging.value = false
}
