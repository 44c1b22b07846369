package com.milezo.app.ui.screens

/** Default content type for list items: every item gets none. */
internal object PeopleScreenNoContentType : Function1<Any, Void?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any): Void? = null
}
