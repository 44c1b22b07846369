package com.milezo.app.ui.screens

/** Maps a list index to the key of the item at that index. */
internal class PeopleScreenKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
