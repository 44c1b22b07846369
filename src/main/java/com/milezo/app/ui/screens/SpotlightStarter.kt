/*
 * Holds a starter's command, subtitle and tag, with executeDirectly defaulting to false.
 */
package com.milezo.app.ui.screens

internal data class SpotlightStarter(
    val command: String,
    val subtitle: String,
    val tag: String,
    val executeDirectly: Boolean = false,
)
