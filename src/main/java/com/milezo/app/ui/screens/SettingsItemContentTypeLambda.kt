/*
 * Maps a list index to the content type of the item at that index.
 */
package com.milezo.app.ui.screens

class SettingsItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
