package com.milezo.app.ui.screens

/**
 * Content-type function that returns null for every item, whatever is passed in.
 */
internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
