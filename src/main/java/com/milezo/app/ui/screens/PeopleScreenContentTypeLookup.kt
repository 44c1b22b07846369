package com.milezo.app.ui.screens

/** Maps a list index to the content type of the item at that index. */
internal class PeopleScreenContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within range; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
