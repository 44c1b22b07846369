/*
 * Robolectric Compose tests drive the onboarding flow against a MeuCloudServer started once for
 * the whole class. Each test gets a MeuDatabase pointed at that server, with every local passkey
 * deleted, and hosts OnboardingScreen until the repository reports home ready. Helpers click, fill
 * editable fields by position and wait for text, so steps 1 to 3 are walked as a user would walk
 * them. Assertions then check repo.state and, through direct MeuPasskeyManager calls, what the
 * cloud stored.
 */
package com.milezo.app.ui.onboarding

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import com.milezo.app.stubs.MeuCloudServer
import com.milezo.app.ui.await
import com.milezo.app.ui.screens.OnboardingScreen
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.waitOnPhone
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    companion object {
        /**
         * Set in startCloud before any test runs and closed after all of them, so every test talks
         * to the same server.
         */
        lateinit var cloud: MeuCloudServer
        @BeforeClass @JvmStatic fun startCloud() { cloud = MeuCloudServer.start() }
        @AfterClass @JvmStatic fun stopCloud() { cloud.close() }
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: MeuRepository

    @Before fun setUp() {
        // Installed before any MeuPasskeyManager call in the test.
        AndroidKeyStoreStandIn.install()
        // Each test starts as a phone without a MEU passkey.
        MeuPasskeyManager.listLocalPasskeyCredentialIds().forEach(MeuPasskeyManager::deleteLocalPasskey)
        val db = MeuDatabase(rule.activity)
        // Written before MeuRepository is built from this database, so the repository created next
        // sees the test server's URL.
        db.setSetting("cloud_url", cloud.url)
        repo = MeuRepository(db)
    }

    // Hosted as MeuAppRoot hosts it: onboarding until home is ready.
    private fun show() {
        rule.setContent {
            val state by repo.state.collectAsState()
            MeuTheme(mode = state.settings.theme) {
                // Once isAuthenticatedHomeReady turns true, the screen is swapped for a plain
                // "Home" text, which the verify test waits for.
                if (!state.isAuthenticatedHomeReady()) OnboardingScreen(state, repo) else Text("Home")
            }
        }
        rule.waitForIdle()
    }

    // Scrolls to the node first when it lies in a scrolling column (the bottom buttons do not).
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Fields are picked by their order among nodes with a set-text action, so index 0 is the first
     * editable field on the current step; adding or reordering fields shifts every index used
     * below.
     */
    private fun field(index: Int): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[index].performScrollTo()
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitOnPhone { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Registration counts as done only when a valid session exists and the counter reads "2 / 3",
     * so later steps start on the profile form.
     */
    private fun register() {
        click("Create Hardware Passkey")
        rule.waitOnPhone { repo.state.value.hasValidSession }
        waitForText("2 / 3")
    }

    /**
     * Writes all five required fields; the appearance of "Ready to verify" shows that the form
     * accepted them.
     */
    private fun fillProfile(handle: String) {
        field(0).performTextReplacement("Ana Lima")
        field(1).performTextReplacement(handle)
        field(2).performTextReplacement("Product designer")
        field(3).performTextReplacement("Lisbon")
        field(4).performTextReplacement("Morning runner, building local-first tools.")
        waitForText("Ready to verify")
    }

    @Test fun newUserCreatesAHardwarePasskeyAndOpensTheProfileStep() {
        show()
        register()
        val settings = repo.state.value.settings
        assertTrue(MeuPasskeyManager.hasLocalPasskey(settings.lastCredentialId))
        assertTrue(repo.state.value.profile.accountId.isNotBlank())
        rule.onNodeWithText("Complete all 5 required fields").assertExists()
    }

    @Test fun profileFieldsShowTheirMessagesAndTheHandleIsAskedOfTheCloud() {
        // Reserving the handle before the screen opens makes the cloud report it as taken when it
        // is typed in step 2.
        cloud.reserveHandle("taken.one")
        show()
        register()
        field(0).performTextReplacement("A")
        waitForText("Enter your full name (at least 2 characters).")
        field(1).performTextReplacement("bad handle")
        waitForText("Use only lowercase letters, numbers, '.', '_' or '-'.")
        field(1).performTextReplacement("taken.one")
        waitForText("@taken.one is already taken.")
        fillProfile("free.one")
    }

    @Test fun verifyAndOpenStoresTheProfileInTheCloudAndOpensHome() {
        show()
        register()
        fillProfile("ana.lima")
        click("Continue to Assistant")
        waitForText("3 / 3")
        click("Movement")
        click("Direct & sharp")
        click("Verify & Open My MEU")
        rule.waitOnPhone { repo.state.value.isAuthenticatedHomeReady() }
        val state = repo.state.value
        assertTrue(state.profile.verified)
        assertTrue(state.isModuleEnabled("fitness"))
        // The cast throws if fetchMe returned anything but Success. Matching profile hashes show
        // the cloud holds the same profile as the phone.
        val me = rule.await { MeuPasskeyManager.fetchMe(cloud.url, state.settings.sessionToken) } as PasskeyOutcome.Success
        assertEquals(me.data.profile!!.profileHash, state.profile.profileHash)
        assertEquals("direct", me.data.profile!!.voiceStyle)
        waitForText("Home")
    }

    @Test fun returningUserSignsInByHandleAndAnIncompleteServerProfilePrefillsStep1() {
        // The account is registered and its profile saved directly through MeuPasskeyManager
        // before the screen is shown, as if from an earlier install.
        val auth = rule.activity.let { activity ->
            (rule.await { MeuPasskeyManager.registerPasskey(activity, cloud.url) } as PasskeyOutcome.Success).data
        }
        rule.await {
            MeuPasskeyManager.saveProfileToServer(
                cloud.url, auth.sessionToken, auth.accountId, auth.credentialId,
                "Rita Mendes", "rita.m", "Illustrator", "Porto", "Draws maps of quiet places.",
            )
        }
        // Blanking bio leaves the server profile incomplete, so sign-in must stop at step 2 with
        // the other fields prefilled instead of opening home.
        cloud.editProfile(auth.credentialId, "bio" to "")
        show()
        click("Sign in with your @handle")
        field(0).performTextReplacement("rita.m")
        click("Sign In with Passkey")
        waitForText("2 / 3")
        assertEquals(auth.accountId, repo.state.value.profile.accountId)
        rule.onNodeWithText("Rita Mendes").assertExists()
        rule.onNodeWithText("Illustrator").assertExists()
        rule.onNodeWithText("Porto").assertExists()
        assertFalse(repo.state.value.isAuthenticatedHomeReady())
    }

    @Test fun badOrUnreachableCloudShowsADismissableBanner() {
        show()
        click("Server settings")
        // First an http address, which must be refused with the https message, then an https
        // address expected to be unreachable. Each banner must go away on Dismiss.
        field(0).performTextReplacement("http://127.0.0.1:1")
        click("Create Hardware Passkey")
        waitForText("Enter a valid https:// MEU Cloud URL in Settings.")
        click("Dismiss")
        rule.waitForIdle()
        rule.onNodeWithText("Enter a valid https:// MEU Cloud URL in Settings.").assertDoesNotExist()
        field(0).performTextReplacement("https://127.0.0.1:1")
        click("Create Hardware Passkey")
        waitForText("Could not reach MEU server", substring = true)
        click("Dismiss")
        rule.waitForIdle()
        rule.onNodeWithText("Could not reach MEU server", substring = true).assertDoesNotExist()
        // Neither failure may leave a session behind.
        assertFalse(repo.state.value.hasValidSession)
    }

    @Test fun expiredSessionOnSaveSignsOutAndReturnsToSignIn() {
        show()
        register()
        fillProfile("late.saver")
        click("Continue to Assistant")
        waitForText("3 / 3")
        // Revoking after the form is filled makes the step 3 save the first call to hit the dead
        // session. The screen must then sign out and return to step 1.
        cloud.revokeSessions()
        click("Verify & Open My MEU")
        waitForText("Session expired on server. Sign in again with your phone passkey.")
        rule.onNodeWithText("1 / 3").assertExists()
        assertFalse(repo.state.value.hasValidSession)
    }
}
