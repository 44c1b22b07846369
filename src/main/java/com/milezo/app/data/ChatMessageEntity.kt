/*
 * Immutable chat message record; createdAtMs defaults to the clock at construction.
 */
package com.milezo.app.data

data class ChatMessageEntity(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val actionHint: String = "",
    val actionPayload: String = "",
    val createdAtMs: Long = System.currentTimeMillis()
)
