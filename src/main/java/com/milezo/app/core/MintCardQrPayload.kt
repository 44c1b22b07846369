/*
 * Input for minting a card QR. Every field except name has a default, and the seed is optional.
 */
package com.milezo.app.core

data class MintCardQrPayload(
    val name: String,
    val title: String = "",
    val company: String = "",
    val handle: String = "",
    val lookingFor: List<String> = emptyList(),
    val offering: List<String> = emptyList(),
    val personaSeedHex: String? = null,
)
