package com.milezo.app.data

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.activity.ComponentActivity
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import com.milezo.app.stubs.MeuCloudServer
import com.milezo.app.ui.passBiometricPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MeuPasskeyManagerTest {
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /** Runs [block] as the app does, answering the system biometric prompt with [answer]. */
    private fun <T> onPhone(
        answer: () -> Unit = ::passBiometricPrompt,
        block: suspend () -> T,
    ): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) answer()
            Thread.sleep(5)
        }
        return job.getCompleted()
    }

    private fun noBiometrics() =
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    private fun register(): PasskeyAuthResult =
        onPhone { MeuPasskeyManager.registerPasskey(activity, cloud.url) }.ok()

    private fun <T> PasskeyOutcome<T>.ok(): T = (this as? PasskeyOutcome.Success)?.data ?: throw AssertionError(toString())
    private fun <T> PasskeyOutcome<T>.failure() = this as PasskeyOutcome.Failure

    @Test
    fun registerLoginFetchMeLogout() = runBlocking {
        val reg = register()
        assertTrue(reg.sessionToken.isNotBlank() && reg.accountId.isNotBlank())
        assertTrue(MeuPasskeyManager.hasLocalPasskey(reg.credentialId))
        assertTrue(Regex("MEU-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}").matches(reg.passkeyFingerprint))
        assertTrue(reg.biometricVerified && reg.hardwareBacked)
        assertFalse(reg.strongBoxBacked || reg.profileComplete)
        assertEquals("Android Keystore TEE passkey verified with biometrics", reg.statusNote)

        val login = onPhone { MeuPasskeyManager.loginWithPasskey(activity, cloud.url, preferredCredentialId = reg.credentialId) }.ok()
        assertEquals(reg.accountId to reg.credentialId, login.accountId to login.credentialId)
        assertNotEquals(reg.sessionToken, login.sessionToken)

        val me = MeuPasskeyManager.fetchMe(cloud.url, login.sessionToken).ok()
        assertEquals(login.sessionToken to reg.accountId, me.sessionToken to me.accountId)

        assertTrue(MeuPasskeyManager.logout(cloud.url, login.sessionToken))
        val after = MeuPasskeyManager.fetchMe(cloud.url, login.sessionToken).failure()
        assertEquals(401, after.statusCode)
        assertEquals("Session expired or invalid. Sign in again.", after.message)

        // The key made behind a passed prompt signs no more once the unlock is old and the prompt is skipped.
        AndroidKeyStoreStandIn.userAuthenticatedAtMs = 0L
        noBiometrics()
        val skipped = onPhone { MeuPasskeyManager.loginWithPasskey(activity, cloud.url, preferredCredentialId = reg.credentialId) }.failure()
        assertTrue(skipped.message, skipped.message.startsWith("Could not sign with phone passkey"))
    }

    @Test
    fun handlesProfileHashAndLoginByHandle() = runBlocking {
        noBiometrics()
        val reg = register()
        assertEquals("Phone lock screen not configured — signed directly with Android Keystore hardware key.", reg.statusNote)
        cloud.reserveHandle("taken.one")
        val taken = MeuPasskeyManager.checkHandleAvailable(cloud.url, "@Taken.One", reg.sessionToken)
        assertEquals(HandleAvailabilityResult("taken.one", false, "@taken.one is already taken."), taken)
        assertTrue(MeuPasskeyManager.checkHandleAvailable(cloud.url, "free.handle").available)
        val badFormat = MeuPasskeyManager.checkHandleAvailable(cloud.url, "a b")
        assertFalse(badFormat.available || badFormat.reason.isBlank())

        val handle = "ana.${reg.credentialId.take(6).lowercase().filter { it.isLetterOrDigit() }}x"
        fun save(credentialId: String) = runBlocking {
            MeuPasskeyManager.saveProfileToServer(
                cloud.url, reg.sessionToken, reg.accountId, credentialId,
                "Ana Silva", handle, "Designer", "Lisbon", "I design calm tools.", company = "Atelier Sol",
            )
        }
        assertEquals("Profile hash verification mismatch between device and server.", save("other-credential").failure().message)
        val saved = save(reg.credentialId).ok()
        val expected = MeuPasskeyCrypto.computeProfileHash(reg.accountId, reg.credentialId, "Ana Silva", handle, "Designer", "Lisbon", "I design calm tools.")
        assertEquals(expected, saved.profileHash)
        assertEquals(handle, saved.profile.handle)
        assertTrue(MeuPasskeyManager.checkHandleAvailable(cloud.url, handle, reg.sessionToken).available)

        val back = onPhone { MeuPasskeyManager.loginWithPasskey(activity, cloud.url, handleHint = "@$handle") }.ok()
        assertTrue(back.profileComplete)
        assertEquals("Ana Silva" to expected, back.profile!!.fullName to back.profile!!.profileHash)
        assertEquals("Atelier Sol", back.profile!!.company)
        val unknown = onPhone { MeuPasskeyManager.loginWithPasskey(activity, cloud.url, handleHint = "nobody.here") }.failure()
        assertEquals("No registered passkey account found for @nobody.here on this server.", unknown.message)

        MeuPasskeyManager.deleteLocalPasskey(reg.credentialId)
        val noKey = onPhone { MeuPasskeyManager.loginWithPasskey(activity, cloud.url, handleHint = handle) }.failure()
        assertTrue(noKey.message, noKey.message.startsWith("This phone doesn't hold the hardware passkey for @$handle."))

        cloud.revokeSessions()
        assertEquals(401, save(reg.credentialId).failure().statusCode)
    }

    @Test
    fun canceledPromptHttpUrlAndUnreachableCloudAreRefused() = runBlocking {
        val cancel = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled") }
        assertEquals(PasskeyOutcome.Canceled("Verification canceled."), onPhone(cancel) { MeuPasskeyManager.registerPasskey(activity, cloud.url) })
        val http = cloud.url.replace("https://", "http://")
        assertEquals("Enter a valid https:// MEU Cloud URL in Settings.", onPhone { MeuPasskeyManager.registerPasskey(activity, http) }.failure().message)
        assertEquals("Invalid MEU Cloud URL.", MeuPasskeyManager.fetchMe(http, "t").failure().message)
        assertEquals("Invalid MEU Cloud URL.", MeuPasskeyManager.checkHandleAvailable(http, "ana.s").networkError)
        val down = onPhone { MeuPasskeyManager.registerPasskey(activity, "https://127.0.0.1:1") }.failure()
        assertTrue(down.message, down.message.startsWith("Could not reach MEU server"))
    }

    companion object {
        private lateinit var cloud: MeuCloudServer

        @BeforeClass @JvmStatic
        fun startCloud() {
            cloud = MeuCloudServer.start()
        }

        @AfterClass @JvmStatic
        fun stopCloud() = cloud.close()
    }
}
