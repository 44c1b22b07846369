/*
 * Creates an AES-GCM key in the Android Keystore that needs user authentication and is invalidated
 * when biometric enrollment changes. It then builds encrypt ciphers from that key.
 * ensureBiometricWrapKey has to run first, or prepareEncryptCipher reports the key as not
 * initialized.
 */
package com.milezo.app.adapters

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object KeystoreSecretGuard {
    private const val ALIAS = "meu_secret_vault_wrap_v1"

    fun ensureBiometricWrapKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An existing key is kept as it is, even if it has since been invalidated. A new key is
        // generated only when the alias is missing.
        if (keyStore.containsAlias(ALIAS)) return

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val parameterSpec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        keyGenerator.init(parameterSpec)
        keyGenerator.generateKey()
    }

    fun prepareEncryptCipher(context: Context): SecretKeyStatus {
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing alias, or an entry that is not a secret key, returns the rewrap status
            // instead of throwing.
            val key = ks.getKey(ALIAS, null) as? SecretKey
                ?: return SecretKeyStatus.RequiresPassphraseRewrap("Key not initialized yet")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher generates a random one. Callers must read it from
            // cipher.iv to decrypt later.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            SecretKeyStatus.Ready(cipher)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Only permanent invalidation becomes a status. Any other keystore or cipher exception
            // goes up to the caller.
            SecretKeyStatus.RequiresPassphraseRewrap(
                "Biometric enrollment changed; verify your passphrase to re-wrap the secret.db key."
            )
        }
    }
}
