package com.milezo.app.ui.screens

/** Maps a list index to the content type of the item at that index. */
internal class PeopleScreenContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Any, Any?> {
    /**
     * The index must be a Number within range; the returned content type may be null.
     */
    override fun invoke(index: Any): Any? = contentType(items[(index as Number).toInt()])
}
