/*
 * Either a usable Cipher or the reason a passphrase rewrap is required.
 */
package com.milezo.app.adapters

import javax.crypto.Cipher

sealed class SecretKeyStatus {
    data class Ready(val cipher: Cipher) : SecretKeyStatus()
    data class RequiresPassphraseRewrap(val reason: String) : SecretKeyStatus()
}
