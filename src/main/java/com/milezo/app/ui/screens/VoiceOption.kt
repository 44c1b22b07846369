/*
 * Holds the id, title, description and sample strings of one voice choice.
 */
package com.milezo.app.ui.screens

internal data class VoiceOption(
    val id: String,
    val title: String,
    val description: String,
    val sample: String,
)
