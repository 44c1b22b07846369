/*
 * Immutable snapshot of a posted notification's source, key, content, summary flag and post time.
 */
package com.milezo.app.adapters

data class IncomingNotification(
    val packageName: String,
    val notificationKey: String,
    val title: String,
    val text: String,
    val isGroupSummary: Boolean,
    val postTimeMs: Long
)
