/*
 * Renders CardScreen in a ComponentActivity with native graphics, over a MeuRepository whose
 * cloud_url points at a MeuCloudServer shared by the class. Most tests onboard with
 * completeOnboarding alone, with no passkey or server session. The profile-edit test signs in
 * through signIn, so its save goes to the server, and the stored hash is compared with the
 * server's. Shared text is captured into a list instead of opening a share sheet, and the QR test
 * decodes the drawn window's pixels with ZXing.
 */
package com.milezo.app.ui.card

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.milezo.app.data.CardCodec
import com.milezo.app.data.CardEntity
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.data.UserProfile
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import com.milezo.app.stubs.MeuCloudServer
import com.milezo.app.ui.await
import com.milezo.app.ui.screens.CardScreen
import com.milezo.app.ui.signIn
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.waitOnPhone
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardScreenTest {
    /**
     * Started before the first test and closed after the last, so all tests share one server.
     */
    companion object {
        lateinit var cloud: MeuCloudServer
        @BeforeClass @JvmStatic fun startCloud() { cloud = MeuCloudServer.start() }
        @AfterClass @JvmStatic fun stopCloud() { cloud.close() }
    }

    /**
     * rule.activity is a real ComponentActivity, used as the database context, as the activity for
     * signIn's passkey calls, and as the window drawn in the QR test.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: MeuRepository
    /**
     * Texts passed to onShareCard, in call order.
     */
    private val shared = mutableListOf<String>()

    @Before fun setUp() {
        // Installed before the database is opened and before any passkey call.
        AndroidKeyStoreStandIn.install()
        val db = MeuDatabase(rule.activity)
        db.setSetting("cloud_url", cloud.url)
        repo = MeuRepository(db)
    }

    /**
     * Completes onboarding in the repository with no server session and two modules. Tests then
     * switch between its work, personal and event cards.
     */
    private fun onboardLocally() = repo.completeOnboarding(
        UserProfile(name = "Ana Lima", role = "Product designer", company = "Atelier Sol", handle = "ana.lima",
            city = "Lisbon", bio = "Morning runner, building local-first tools."),
        enabledModuleIds = setOf("assistant_brief", "notes"),
        loadSampleEvent = false,
    )

    // Hosted as MeuAppRoot hosts the Card tab.
    private fun show() {
        rule.setContent {
            val state by repo.state.collectAsState()
            MeuTheme(mode = state.settings.theme) {
                CardScreen(state = state, repository = repo, onShareCard = { text -> shared += text })
            }
        }
        // Lets the first composition finish before nodes are queried.
        rule.waitForIdle()
    }

    // Scrolls to the node first when it lies in a scrolling column (the bottom buttons do not).
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Editable fields in on-screen order. In the edit sheet the tests use 0 for name, 1 for
     * handle, 2 for role, 3 for city and 4 for bio.
     */
    private fun field(index: Int): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }
    /**
     * substring lets a wait match a status that carries extra text, as the verification message
     * does.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitOnPhone { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens Receive a Card, pastes [text] into its first field and saves. The caller waits for the
     * resulting status.
     */
    private fun receive(text: String) {
        click("Receive a Card")
        field(0).performTextReplacement(text)
        click("Save to People")
        rule.waitForIdle()
    }

    @Test fun selectingAnotherPersonaChangesTheCard() {
        onboardLocally()
        show()
        rule.onNodeWithText("WORK CARD").assertExists()
        click("Personal")
        rule.waitForIdle()
        // Picking a persona changes activeCard's id and the card's header text.
        assertEquals("card_personal", repo.state.value.activeCard!!.id)
        rule.onNodeWithText("PERSONAL CARD").assertExists()
        rule.onNodeWithText("WORK CARD").assertDoesNotExist()
    }

    @Test fun flippingShowsAQrOfThePersonasCardUri() {
        onboardLocally()
        // The event persona is selected before showing, and the decoded URI must report the Event
        // persona.
        repo.selectActiveCard("card_event")
        show()
        click("TAP TO FLIP")
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Scannable MEU visiting card QR for Ana Lima").performScrollTo()
        rule.waitForIdle()
        // What the screen shows, drawn as the phone's window draws it.
        val view = rule.activity.window.decorView
        // The decor view is drawn into an ARGB bitmap; NATIVE graphics mode makes the drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing looks for the QR code across the whole screen image. decode throws if it finds
        // none, which fails the test.
        val uri = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals(CardCodec.encodeCardUri(repo.state.value.activeCard!!), uri)
        assertEquals("Event", CardCodec.decodeCardUri(uri)!!.persona)
    }

    @Test fun verifiedBadgeFollowsTheProfile() {
        onboardLocally()
        show()
        rule.onNodeWithText("Verified").assertExists()
        // Clearing verified on the profile must remove the badge once the screen recomposes.
        repo.updateProfile(repo.state.value.profile.copy(verified = false))
        rule.waitForIdle()
        rule.onNodeWithText("Verified").assertDoesNotExist()
    }

    @Test fun shareHandsTheShareableTextToTheShareSheet() {
        onboardLocally()
        show()
        click("Share Card")
        assertEquals(listOf(CardCodec.toShareableText(repo.state.value.activeCard!!)), shared)
    }

    @Test fun nfcTapWithoutNfcSaysToUseTheQr() {
        onboardLocally()
        show()
        click("NFC Tap")
        // With NFC not active, the screen points to the QR side instead.
        waitForText("NFC isn't active right now — flip your card to share via QR instead.")
    }

    @Test fun receivedCardUriAndVCardBecomePeople() {
        onboardLocally()
        show()
        // A card with its trailing fields empty, encoded to the card URI format.
        val card = CardEntity("x", "Event", "Vera Lopes", "Designer", "Sol", "vera", "", "", "")
        receive(CardCodec.encodeCardUri(card))
        waitForText("Saved Vera Lopes to People.")
        // A vCard 3.0 text: FN becomes the name, TITLE the role and ORG the company.
        receive("BEGIN:VCARD\nVERSION:3.0\nFN:Ugo Neri\nTITLE:Engineer\nORG:Juno\nEND:VCARD")
        waitForText("Saved Ugo Neri to People.")
        val people = repo.state.value.people.associateBy { it.name }
        assertEquals(setOf("Vera Lopes", "Ugo Neri"), people.keys)
        assertEquals("Designer", people.getValue("Vera Lopes").role)
        assertEquals("Juno", people.getValue("Ugo Neri").company)
    }

    @Test fun pastedPairingCodeIsRefused() {
        onboardLocally()
        show()
        // A device-pairing URI pasted as a card is refused, and no person is saved.
        receive(CardCodec.buildLinkedDevicePairingUri())
        waitForText("That looks like a device-linking code, not a visiting card. Blocked for your safety.")
        assertEquals(emptyList<Any>(), repo.state.value.people)
    }

    @Test fun editedProfileIsVerifiedWithTheCloudAndUpdatesTheCard() {
        // A real sign-in gives a cloud session, and the edit sheet then offers Verify & Save.
        val auth = rule.signIn(rule.activity, repo, cloud.url, "ana.card")
        show()
        click("Edit")
        field(2).performTextReplacement("Design lead")
        click("Verify & Save")
        waitForText("Card & profile hash verified", substring = true)
        val state = repo.state.value
        assertEquals("Design lead", state.profile.role)
        assertEquals("Design lead", state.activeCard!!.role)
        // fetchMe reads the server's copy of the profile. Its role and profileHash must match the
        // local profile, so the edit reached the server.
        val me = rule.await { MeuPasskeyManager.fetchMe(cloud.url, auth.sessionToken) } as PasskeyOutcome.Success
        assertEquals("Design lead", me.data.profile!!.role)
        assertEquals(me.data.profile!!.profileHash, state.profile.profileHash)
    }

    @Test fun savingWithoutACloudSessionKeepsTheEditedCityAndBio() {
        onboardLocally()
        show()
        click("Edit")
        // With no session the sheet offers Save Card, and the edited city and bio must still be
        // stored.
        field(3).performTextReplacement("Porto")
        field(4).performTextReplacement("Evening swimmer, building calm tools.")
        click("Save Card")
        rule.waitForIdle()
        assertEquals("Porto" to "Evening swimmer, building calm tools.", repo.state.value.profile.let { it.city to it.bio })
    }

    @Test fun invalidFieldInTheEditSheetShowsItsMessage() {
        onboardLocally()
        show()
        click("Edit")
        // One character breaks the name rule and a handle with spaces breaks the handle rule. Each
        // message appears after typing, with no save pressed.
        field(0).performTextReplacement("A")
        waitForText("Enter your full name (at least 2 characters).")
        field(1).performTextReplacement("no spaces allowed")
        waitForText("Use only lowercase letters, numbers, '.', '_' or '-'.")
    }
}
