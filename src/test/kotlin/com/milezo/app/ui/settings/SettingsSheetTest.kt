/*
 * Robolectric Compose tests of SettingsSheet, drawn with native graphics so the shown QR code can
 * be read back from pixels. A MeuCloudServer started once for the class backs every test. setUp
 * gives each test a database pointed at that server and turns off biometrics so passkey signing
 * needs no prompt. The sheet's callbacks record closing, the requested vault section and exported
 * backup text, and tests sign in through the shared signIn helper with a per-instance handle.
 * Assertions check the sheet's messages, repo.state, a second repository over the same database
 * for persistence, and what the cloud returns.
 */
package com.milezo.app.ui.settings

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.milezo.app.data.CardCodec
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import com.milezo.app.stubs.MeuCloudServer
import com.milezo.app.ui.await
import com.milezo.app.ui.screens.SettingsSheet
import com.milezo.app.ui.signIn
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.MeuThemeMode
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsSheetTest {
    companion object {
        lateinit var cloud: MeuCloudServer
        @BeforeClass @JvmStatic fun startCloud() { cloud = MeuCloudServer.start() }
        @AfterClass @JvmStatic fun stopCloud() { cloud.close() }
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: MeuRepository
    private var closed = false
    private var vaultSection = 0
    private val exported = mutableListOf<String>()
    /**
     * The last eight digits of nanoTime give each test instance its own handle on the shared
     * server.
     */
    private val handle = "ana." + System.nanoTime().toString().takeLast(8)

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        // A phone without biometrics or a screen lock: the passkey is signed without a prompt.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val db = MeuDatabase(rule.activity)
        db.setSetting("cloud_url", cloud.url)
        // The cloud URL is stored before the repository is built from this database, so the
        // repository sees the test server.
        repo = MeuRepository(db)
    }

    // Hosts the sheet as MeuAppRoot does.
    private fun showSheet() {
        rule.setContent {
            val state by repo.state.collectAsState()
            // Starts true, and both onClose and onOpenConnectors clear it, so tests can check that
            // the sheet disappears.
            var showSettings by remember { mutableStateOf(true) }
            MeuTheme(mode = state.settings.theme) {
                if (showSettings) {
                    SettingsSheet(
                        state = state,
                        repository = repo,
                        onClose = { showSettings = false; closed = true },
                        onOpenConnectors = { showSettings = false; vaultSection = 3 },
                        onExportBackup = { text -> exported += text },
                    )
                }
            }
        }
        rule.waitForIdle()
    }

    /**
     * Delegates to the shared signIn extension with this test's activity, repository, server URL
     * and handle. Tests use the returned credential id and session token.
     */
    private fun signIn() = rule.signIn(rule.activity, repo, cloud.url, handle)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    // MeuTextField draws its label above the field, so the field is the first editable node after it.
    private fun field(label: String): SemanticsNodeInteraction {
        waitForText(label)
        rule.onNodeWithText(label).performScrollTo()
        // Nodes that carry either the label text or a set-text action are fetched from the
        // unmerged tree in tree order.
        val nodes = rule.onAllNodes(hasSetTextAction() or hasText(label), useUnmergedTree = true).fetchSemanticsNodes()
        // The first node without SetText is the label, e.g. for [fieldA, label, fieldB] at is 1,
        // and drop(2) below leaves fieldB as the first editable node.
        val at = nodes.indexOfFirst { SemanticsActions.SetText !in it.config }
        val id = nodes.drop(at + 1).first { SemanticsActions.SetText in it.config }.id
        // Matching on the semantics id pins that exact node, since the field has no text of its
        // own to be found by.
        return rule.onNode(SemanticsMatcher("field under $label") { it.id == id })
    }

    // Draws each window (the sheet has its own) and reads the QR code it shows.
    private fun readShownQr(): String {
        rule.onNodeWithContentDescription("Linked device pairing QR code").performScrollTo()
        // Every root view registered with WindowManagerGlobal is drawn, since the sheet sits in
        // its own window.
        val windows = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
        // firstNotNullOf returns the text from the first window whose pixels decode as a QR code,
        // and throws if none does. runCatching turns a zxing decode failure into null so the
        // search moves on.
        return windows.firstNotNullOf { view ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            runCatching {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
            }.getOrNull()
        }
    }

    @Test fun refreshAccountUpdatesTheProfileFromTheCloud() {
        val auth = signIn()
        // The city changes only on the server after sign-in, so only "Verify Session" can bring
        // "Porto" into the local profile.
        cloud.editProfile(auth.credentialId, "city" to "Porto")
        showSheet()
        click("Verify Session")
        waitForText("Session & profile verified live on MEU server.")
        assertEquals("Porto", repo.state.value.profile.city)
    }

    @Test fun signOutEndsTheSessionAndOnboardingShowsAgain() {
        val auth = signIn()
        assertTrue(repo.state.value.isAuthenticatedHomeReady())
        showSheet()
        click("Sign Out")
        // closed changes only through onClose, so this waits for the sheet to dismiss itself after
        // signing out.
        rule.waitUntil(15_000) { closed }
        assertFalse(repo.state.value.hasValidSession)
        assertFalse(repo.state.value.isAuthenticatedHomeReady())
        // The cloud session ended too.
        assertTrue(rule.await { MeuPasskeyManager.fetchMe(cloud.url, auth.sessionToken) } is PasskeyOutcome.Failure)
    }

    @Test fun appearanceSwitchesTheThemeAndPersists() {
        showSheet()
        click("Forest")
        rule.waitForIdle()
        assertEquals(MeuThemeMode.FOREST, repo.state.value.settings.theme)
        // A new MeuRepository over a new MeuDatabase must read FOREST back, showing the theme was
        // stored and not only held in memory.
        assertEquals(MeuThemeMode.FOREST, MeuRepository(MeuDatabase(rule.activity)).state.value.settings.theme)
    }

    @Test fun modulesEntryOpensVaultSectionThree() {
        showSheet()
        click("MODULES")
        rule.waitForIdle()
        assertEquals(3, vaultSection)
        rule.onNodeWithText("MODULES").assertDoesNotExist()
    }

    @Test fun connectionSettingsSaveAndPersist() {
        showSheet()
        // The semantics action clicks "OpenAI" without scrolling to it first.
        rule.onNodeWithText("OpenAI").performSemanticsAction(SemanticsActions.OnClick)
        // The spaces around the key are typed so the stored value can show that it was trimmed to
        // "key-123".
        field("API key (stored privately on this phone)").performTextReplacement(" key-123 ")
        field("Model (optional)").performTextReplacement("gpt-4o-mini")
        field("Slack workspace (optional)").performTextReplacement("studio.slack.com")
        field("Telegram handle (optional)").performTextReplacement("@meu_bot")
        click("Save Sync Settings")
        waitForText("Settings saved on this phone.")
        val stored = MeuRepository(MeuDatabase(rule.activity)).state.value.settings
        // cloudUrl must still be the test server URL written in setUp, since this test never edits
        // it.
        assertEquals(listOf("openai", "key-123", "gpt-4o-mini", cloud.url, "studio.slack.com", "@meu_bot"),
            listOf(stored.llmProvider, stored.llmApiKey, stored.llmModel, stored.cloudUrl, stored.slackWorkspace, stored.telegramBotHandle))
        // The live connectors follow the saved values.
        rule.onNodeWithText("Active").assertExists()
    }

    @Test fun testConnectionReportsReachableOrTheFailure() {
        showSheet()
        click("Test connection")
        waitForText("Reachable", substring = true)
        // After a reachable test, the same button aimed at an unreachable address must report a
        // failure containing "refused", stay enabled, and leave no "Reachable" text.
        field("MEU Cloud address").performTextReplacement("https://127.0.0.1:1")
        click("Test connection")
        waitForText("refused", substring = true)
        rule.onNodeWithText("Test connection").assertIsEnabled()
        rule.onAllNodesWithText("Reachable", substring = true).assertCountEquals(0)
    }

    @Test fun pullFromCloudMergesTheCloudProfileOnceACredentialIsLinked() {
        showSheet()
        // Before sign-in no credential is linked, so the pull button must be disabled.
        rule.onNodeWithText("Pull from cloud").performScrollTo().assertIsNotEnabled()
        val auth = signIn()
        cloud.editProfile(auth.credentialId, "bio" to "Pulled from another device.")
        click("Pull from cloud")
        rule.waitUntil(15_000) { repo.state.value.profile.bio == "Pulled from another device." }
        waitForText("Session & profile verified live on MEU server.")
    }

    @Test fun deviceTransferQrCopyAndPastedCodes() {
        showSheet()
        val uri = readShownQr()
        // The decoded URI is the assertion message, so a failure shows what was read.
        assertTrue(uri, uri.startsWith("meu-link://pair?"))
        // validatePairingQrJson returns JSON text, and only the presence of "ok":true is checked.
        assertTrue(repo.coreBridge.validatePairingQrJson(uri, true).contains("\"ok\":true"))

        click("Copy")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(uri, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Three pastes follow: a fresh URI from buildLinkedDevicePairingUri that must verify, a
        // meu-link URI with too few parameters reported as incomplete or expired, and a foreign
        // https URL refused as not a pairing code.
        field("Or paste a device pairing code from desktop").performTextReplacement(CardCodec.buildLinkedDevicePairingUri())
        click("Verify & Link Device")
        waitForText("Pairing code verified — ready to finish encrypted link.")
        field("Or paste a device pairing code from desktop").performTextReplacement("meu-link://pair?v=1&sid=link_1")
        click("Verify & Link Device")
        waitForText("That pairing code looks incomplete or expired. Refresh it on your other device.")
        field("Or paste a device pairing code from desktop").performTextReplacement("https://example.com/pair")
        click("Verify & Link Device")
        waitForText("That doesn't look like a MEU device pairing code.")
    }

    @Test fun profileEditPublishesAndTheCardFollows() {
        val auth = signIn()
        showSheet()
        field("What you do *").performTextReplacement("Design lead")
        click("Verify & Save Profile")
        waitForText("Profile verified and saved on MEU Cloud.")
        assertEquals("Design lead", repo.state.value.profile.role)
        // The card with id card_work must take the new role too, so saving the profile also
        // updates that card.
        assertEquals("Design lead", repo.state.value.cards.first { it.id == "card_work" }.role)
        val me = rule.await { MeuPasskeyManager.fetchMe(cloud.url, auth.sessionToken) } as PasskeyOutcome.Success
        assertEquals("Design lead", me.data.profile!!.role)
    }

    @Test fun profileRefusedByTheCloudKeepsTheLocalProfile() {
        signIn()
        cloud.reserveHandle("taken.handle")
        showSheet()
        field("Handle *").performTextReplacement("taken.handle")
        click("Verify & Save Profile")
        waitForText("@taken.handle is already taken.")
        // A handle refused by the cloud leaves the local profile on the handle used to sign in.
        assertEquals(handle, repo.state.value.profile.handle)
    }

    @Test fun exportBackupHandsTheBackupJsonToTheShareCallback() {
        repo.addNote("Launch list", "Ship the settings sheet")
        showSheet()
        click("Export Backup")
        assertEquals(1, exported.size)
        // The exported text must begin with the schema key and hold the body of the note added
        // before the sheet opened.
        assertTrue(exported[0].startsWith("{\"schema\":\"meu.vault.export.v1\""))
        assertTrue(exported[0].contains("Ship the settings sheet"))
    }
}
