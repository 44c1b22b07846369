package com.milezo.app.ui.screens

/**
 * Record of an active mutual find: the person it concerns, the zone and the
 * time (in epoch milliseconds) at which it expires.
 */
internal data class ActiveMutualFind(
    val personId: String,
    val personName: String,
    val zone: String,
    val expiresAtMs: Long,
)
