/*
 * Immutable record of one module's display text, enabled flag, permission state and sort position.
 */
package com.milezo.app.data

data class MeuModule(
    val id: String,
    val title: String,
    val subtitle: String,
    val permissionLabel: String,
    val enabled: Boolean,
    val permissionGranted: Boolean,
    val sortOrder: Int,
)
