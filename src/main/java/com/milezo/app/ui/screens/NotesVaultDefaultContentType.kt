/*
 * Content-type function that ignores its item and always returns null.
 */
package com.milezo.app.ui.screens

internal object NotesVaultDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
