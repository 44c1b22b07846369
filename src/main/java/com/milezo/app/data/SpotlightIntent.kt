/*
 * Bundles three immutable strings, an action label, a detail and a badge, with value equality.
 */
package com.milezo.app.data

data class SpotlightIntent(
    val actionLabel: String,
    val detail: String,
    val badge: String,
)
