/*
 * Maps a list index to the key computed from that item.
 */
package com.milezo.app.ui.screens

internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
