/*
 * Turns a per-item content-type function into one that takes a list index and reads items[index].
 */
package com.milezo.app.ui.screens

internal class NotesVaultContentTypeLambda<Item>(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
