/*
 * Turns a per-item key function into one that takes a list index and reads items[index].
 */
package com.milezo.app.ui.screens

internal class NotesVaultKeyLambda<Item>(private val key: (Item) -> Any, private val items: List<Item>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
