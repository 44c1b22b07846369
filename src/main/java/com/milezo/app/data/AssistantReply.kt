/*
 * Immutable reply carrying text; action fields default empty and usedRemoteEngine false.
 */
package com.milezo.app.data

data class AssistantReply(
    val text: String,
    val actionHint: String = "",
    val actionPayload: String = "",
    val usedRemoteEngine: Boolean = false,
)
