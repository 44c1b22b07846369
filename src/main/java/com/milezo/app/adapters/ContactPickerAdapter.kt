/*
 * Builds an ACTION_PICK intent on phone-number rows, so the result is one phone entry.
 */
package com.milezo.app.adapters

import android.content.Intent
import android.provider.ContactsContract

object ContactPickerAdapter {
    fun createPickContactIntent(): Intent {
        return Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
    }
}
