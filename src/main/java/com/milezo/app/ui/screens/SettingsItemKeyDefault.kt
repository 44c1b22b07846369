/*
 * Key function that returns null for every settings item pair.
 */
package com.milezo.app.ui.screens

object SettingsItemKeyDefault : Function1<Pair<String, String>, Any?> {
    override fun invoke(item: Pair<String, String>): Any? = null
}
