/*
 * Boundary to the native core. Each call takes a JSON request string and returns a JSON reply
 * string, plus a loaded check.
 */
package com.milezo.app.core

interface NativeMeuCore {
    fun isNativeLoaded(): Boolean
    fun rankQuake(requestJson: String): String
    fun mintOfflineCardQr(requestJson: String): String
    fun verifyOfflineCardQr(requestJson: String): String
    fun validatePairingQr(requestJson: String): String
    fun containsSecret(requestJson: String): String
}
