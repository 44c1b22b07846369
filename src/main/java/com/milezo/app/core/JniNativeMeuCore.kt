/*
 * Sends each core call, a request string in and a string out, either to native functions in the
 * meu_ffi library or to a fallback implementation. createDefault tries the library load once and
 * fixes the choice at construction, so a failed load is never retried for that instance.
 */
package com.milezo.app.core

/**
 * The private constructor leaves createDefault as the only way to build an instance, so the flag
 * always reflects a real load attempt.
 */
class JniNativeMeuCore private constructor(
    private val isNativeLoaded: Boolean,
    private val fallback: NativeMeuCore = FallbackMeuCore()
) : NativeMeuCore {
    override fun isNativeLoaded(): Boolean = isNativeLoaded

    /**
     * Calling an external function without a loaded library throws UnsatisfiedLinkError, so every
     * method checks the flag first.
     */
    override fun mintOfflineCardQr(requestJson: String): String =
        if (isNativeLoaded) nativeMintOfflineCardQr(requestJson) else fallback.mintOfflineCardQr(requestJson)

    override fun verifyOfflineCardQr(requestJson: String): String =
        if (isNativeLoaded) nativeVerifyOfflineCardQr(requestJson) else fallback.verifyOfflineCardQr(requestJson)

    override fun validatePairingQr(requestJson: String): String =
        if (isNativeLoaded) nativeValidatePairingQr(requestJson) else fallback.validatePairingQr(requestJson)

    override fun rankQuake(requestJson: String): String =
        if (isNativeLoaded) nativeRankQuake(requestJson) else fallback.rankQuake(requestJson)

    override fun containsSecret(requestJson: String): String =
        if (isNativeLoaded) nativeContainsSecret(requestJson) else fallback.containsSecret(requestJson)

    private external fun nativeMintOfflineCardQr(requestJson: String): String
    private external fun nativeVerifyOfflineCardQr(requestJson: String): String
    private external fun nativeValidatePairingQr(requestJson: String): String
    private external fun nativeRankQuake(requestJson: String): String
    private external fun nativeContainsSecret(requestJson: String): String

    companion object {
        private const val LIB_NAME = "meu_ffi"

        fun createDefault(fallback: NativeMeuCore = FallbackMeuCore()): JniNativeMeuCore {
            // Only link and security failures become a false flag and fall back; any other error
            // escapes createDefault.
            val loaded = try {
                System.loadLibrary(LIB_NAME)
                true
            } catch (e: UnsatisfiedLinkError) {
                false
            } catch (e: SecurityException) {
                false
            }
            return JniNativeMeuCore(isNativeLoaded = loaded, fallback = fallback)
        }
    }
}
