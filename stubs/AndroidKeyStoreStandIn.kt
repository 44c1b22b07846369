// STAND-IN (test scope): the phone's Android Keystore, for the Robolectric host, which has none.
// A JCA provider named "AndroidKeyStore" that does what MeuPasskeyManager asks of it: EC P-256 key
// pairs from a KeyGenParameterSpec (no StrongBox on this "device"), alias listing, lookup and
// delete, signing with keys that never leave the store (a key bound to user authentication signs
// only within its window after userAuthenticatedAtMs, which a passed biometric prompt sets), and
// KeyInfo. Keys live in memory for the life of the test JVM. Tests and runs call
// AndroidKeyStoreStandIn.install() as the host would at process start; no main code names this class.
package com.milezo.app.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "MEU test stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyPairGenerator.EC", StandInKeyPairGenerator::class.java.name)
        put("KeyFactory.EC", StandInKeyFactory::class.java.name)
        put("Signature.SHA256withECDSA", StandInSignature::class.java.name)
    }

    companion object {
        internal val keys = ConcurrentHashMap<String, StoredKey>()

        /** When the user last passed the lock screen or biometric prompt, as the phone's system records it. */
        @Volatile @JvmStatic var userAuthenticatedAtMs = 0L

        /** Installs the provider (again, if another Robolectric sandbox installed its own copy). */
        @JvmStatic
        fun install() {
            val existing = Security.getProvider("AndroidKeyStore")
            if (existing != null && existing.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (existing != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

internal class StoredKey(val keyPair: KeyPair, val spec: KeyGenParameterSpec) {
    val privateKey = HardwarePrivateKey(spec.keystoreAlias, keyPair.private)
    val certificate = StandInCertificate(keyPair.public)
}

/** A private key held inside the store: its material is not exported, as on a phone. */
internal class HardwarePrivateKey(val alias: String, val inner: PrivateKey) : PrivateKey {
    override fun getAlgorithm(): String = "EC"
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
}

internal class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Verification does nothing here, so any key passes; a real X.509 certificate's verify throws
     * when the signature does not match the key.
     */
    override fun verify(key: PublicKey?) = Unit
    override fun verify(key: PublicKey?, sigProvider: String?) = Unit
    override fun toString(): String = "AndroidKeyStore stand-in certificate"
    override fun getPublicKey(): PublicKey = key
}

class StandInKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.privateKey
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.certificate
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.let { arrayOf(it.certificate) }
    /**
     * Returns the current time on every call, not the moment the key was made, which is what the
     * phone's keystore reports.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.certificate == cert }?.key
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.PrivateKeyEntry(it.privateKey, arrayOf<Certificate>(it.certificate)) }
    override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>): Boolean =
        keys.containsKey(alias) && entryClass == KeyStore.PrivateKeyEntry::class.java
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are only generated inside the store.")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are only generated inside the store.")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
}

class StandInKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec.")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val s = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec.")
        val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
        // Only P-256 is accepted, and a keySize set without a curve spec is ignored; the Android
        // Keystore also generates P-224, P-384 and P-521 keys.
        if (curve != "secp256r1" && curve != "prime256v1" && curve != "P-256") {
            throw InvalidAlgorithmParameterException("Unsupported curve $curve.")
        }
        if (s.purposes and KeyProperties.PURPOSE_SIGN == 0) {
            throw InvalidAlgorithmParameterException("EC keys here are for signing.")
        }
        spec = s
    }

    override fun generateKeyPair(): KeyPair {
        val s = spec ?: throw IllegalStateException("Not initialized.")
        // This host has a TEE-like store but no StrongBox chip.
        if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device.")
        val jdk = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val pair = jdk.generateKeyPair()
        val stored = StoredKey(pair, s)
        AndroidKeyStoreStandIn.keys[s.keystoreAlias] = stored
        return KeyPair(pair.public, stored.privateKey)
    }
}

class StandInKeyFactory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
        val k = key as? HardwarePrivateKey ?: throw InvalidKeyException("Not an AndroidKeyStore key.")
        if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeyException("Only KeyInfo is available.")
        val spec = AndroidKeyStoreStandIn.keys[k.alias]?.spec ?: throw InvalidKeyException("Key was deleted.")
        // Security level and hardware backing are fixed to a trusted environment, while a phone
        // reports what its hardware actually provides.
        val info = KeyInfo(
            spec.keystoreAlias, true, KeyProperties.ORIGIN_GENERATED, 256,
            spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
            spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, spec.digests, spec.blockModes,
            spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
            spec.userAuthenticationType, spec.isUserAuthenticationRequired, spec.isUserAuthenticationValidWhileOnBody,
            spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
            spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1,
        )
        return keySpec.cast(info)
    }

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
    override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
    override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
}

/** Signs inside the store; only keys that the store holds are accepted. */
class StandInSignature : SignatureSpi() {
    private val inner = Signature.getInstance("SHA256withECDSA")

    override fun engineInitSign(privateKey: PrivateKey) {
        val k = privateKey as? HardwarePrivateKey ?: throw InvalidKeyException("Not an AndroidKeyStore key.")
        val stored = AndroidKeyStoreStandIn.keys[k.alias] ?: throw InvalidKeyException("Key was deleted.")
        // Only the time window is checked. A spec with a validity of -1 seconds gets a window of
        // -1000 ms and always throws here, whereas the Android Keystore lets such a key initialise
        // and authorises it through a biometric prompt bound to the operation. The spec's digests
        // go unchecked too, where the phone refuses SHA-256 signing unless the key lists that
        // digest.
        val window = stored.spec.userAuthenticationValidityDurationSeconds * 1000L
        if (stored.spec.isUserAuthenticationRequired && System.currentTimeMillis() - AndroidKeyStoreStandIn.userAuthenticatedAtMs > window) {
            throw UserNotAuthenticatedException("User not authenticated")
        }
        inner.initSign(stored.keyPair.private)
    }

    override fun engineInitVerify(publicKey: PublicKey?) = throw InvalidKeyException("Verify with a software provider.")
    override fun engineUpdate(b: Byte) = inner.update(b)
    override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)
    override fun engineSign(): ByteArray = inner.sign()
    override fun engineVerify(sigBytes: ByteArray?): Boolean = throw UnsupportedOperationException()
    @Deprecated("JCA")
    override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
    @Deprecated("JCA")
    override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
}
