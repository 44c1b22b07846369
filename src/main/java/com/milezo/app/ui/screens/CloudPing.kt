package com.milezo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milezo.app.data.MeuAssistantEngine

suspend fun pingCloud(
    cloudUrl: MutableState<String>,
    pingStatus: MutableState<Pair<Boolean, String>>,
    pinging: MutableState<Boolean>,
) {
    val url = cloudUrl.value
    val res = MeuAssistantEngine.pingCloudHealth(url)
    pingStatus.value = res.ok to res.summary
    // Cleared only after a result arrives; if the health call throws, pinging stays true.
    pinging.value = false
}
