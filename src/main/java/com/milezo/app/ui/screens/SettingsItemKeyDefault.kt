package com.milezo.app.ui.screens

/**
 * A null key makes the lazy list key each item by its position.
 */
object SettingsItemKeyDefault : Function1<Pair<String, String>, Any?> {
    override fun invoke(p1: Pair<String, String>): Any? = null
}
