/*
 * Holds one named prompt layer's scope and content; by default it is enabled with sort order zero.
 */
package com.milezo.app.data

data class PromptLayerEntity(
    val id: String,
    val name: String,
    val scope: String,
    val content: String,
    val enabled: Boolean = true,
    val sortOrder: Int = 0
)
