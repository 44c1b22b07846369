package com.milezo.app.core

/**
 * The availability state shown to other people, with its wire name.
 */
enum class Availability(val wireName: String) {
    /**
     * Constant names may change freely; the wire value is the separate wireName string.
     */
    OPEN_TO_CHAT("open_to_chat"),
    BUSY("busy"),
    HEADS_DOWN("heads_down"),
}
