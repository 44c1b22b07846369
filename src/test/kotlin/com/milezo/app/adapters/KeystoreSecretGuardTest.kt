/*
 * Runs under Robolectric with AndroidKeyStoreStandIn installed, so KeystoreSecretGuard has no key
 * and must return RequiresPassphraseRewrap with this exact reason text.
 */
package com.milezo.app.adapters

import androidx.test.core.app.ApplicationProvider
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreSecretGuardTest {
    @Test
    fun withoutAKeyTheSecretVaultAsksForAPassphraseRewrap() {
        AndroidKeyStoreStandIn.install()
        val status = KeystoreSecretGuard.prepareEncryptCipher(ApplicationProvider.getApplicationContext())
        assertEquals("Key not initialized yet", (status as SecretKeyStatus.RequiresPassphraseRewrap).reason)
    }
}
