/*
 * Immutable value that pairs an id and label with a set of module ids.
 */
package com.milezo.app.ui.screens

internal data class OnboardingFocusPill(
    val id: String,
    val label: String,
    val moduleIds: Set<String>,
)
