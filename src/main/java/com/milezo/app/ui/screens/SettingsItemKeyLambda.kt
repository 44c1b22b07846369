/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package com.milezo.app.ui.screens

class SettingsItemKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
