package com.milezo.app.ui.screens

/** Maps a list index to the key of the item at that index. */
internal class PeopleScreenKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Any, Any> {
    /**
     * The index must be a Number; otherwise the cast throws, and an out-of-range index throws.
     */
    override fun invoke(index: Any): Any = key(items[(index as Number).toInt()])
}
