package com.milezo.app.data

import com.milezo.app.ui.theme.MeuThemeMode

/**
 * Defaults describe a first launch: onboarding pending, local LLM provider, unauthenticated, with
 * every credential field empty.
 */
data class AppSettings(
    val theme: MeuThemeMode = MeuThemeMode.CREAM,
    val onboardingDone: Boolean = false,
    val cloudUrl: String = DEFAULT_MEU_CLOUD_URL,
    val llmProvider: String = "local",
    val llmApiKey: String = "",
    val llmModel: String = "",
    val slackWorkspace: String = "",
    val telegramBotHandle: String = "",
    val sessionToken: String = "",
    val authenticated: Boolean = false,
    val lastCredentialId: String = "",
    // No Gmail connector is linked by this app yet, so the settings sheet lists Gmail as not linked.
    val gmailConnected: Boolean = false,
)
