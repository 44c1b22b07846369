package com.milezo.app.ui.screens

/**
 * Key function that returns null for every item, whatever is passed in.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
