/*
 * Drives MainActivity through Robolectric's activity controller and an empty Compose rule, seeds
 * state through MeuDatabase and MeuRepository, and checks results both on screen and in
 * db.loadSnapshot(). One MeuCloudServer serves the whole class. setUp points a newly opened
 * database at the server's url and deletes every local passkey, so no test begins with a
 * registered credential. Tests that need home call signedIn before start, because the session and
 * verified profile must already be saved when MainActivity launches. Share, contact-pick and
 * chooser intents are inspected through Robolectric shadows, and reminder work runs on a
 * synchronous test WorkManager.
 */
package com.milezo.app.start

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.milezo.app.MainActivity
import com.milezo.app.data.CardCodec
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuReminderWorker
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyAuthResult
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.data.ProfileSyncResult
import com.milezo.app.stubs.AndroidKeyStoreStandIn
import com.milezo.app.stubs.MeuCloudServer
import com.milezo.app.ui.await
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.waitOnPhone
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlarmManager

// Each job runs through MainActivity as Android starts it, against the real database and the
// cloud replacement. Jobs after onboarding reach home through the app's own passkey and profile code.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    companion object {
        lateinit var cloud: MeuCloudServer
        @BeforeClass @JvmStatic fun startCloud() { cloud = MeuCloudServer.start() }
        @AfterClass @JvmStatic fun stopCloud() { cloud.close() }
    }

    /**
     * The empty rule hosts no content of its own. It finds the Compose hierarchy of whichever
     * activity start() launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: MeuDatabase
    private lateinit var seed: MeuRepository
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Re-read from the controller on each access, so it always refers to the activity from the
     * latest start().
     */
    private val activity get() = controller.get()
    /**
     * Each access loads a new snapshot from the database, so assertions see writes the UI made
     * after the previous read.
     */
    private val vault get() = db.loadSnapshot()

    /**
     * AndroidKeyStoreStandIn is installed before anything touches the Keystore. cloud_url is
     * written before the seeding repository is built and before any start().
     */
    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        MeuPasskeyManager.listLocalPasskeyCredentialIds().forEach(MeuPasskeyManager::deleteLocalPasskey)
        db = MeuDatabase(app)
        db.setSetting("cloud_url", cloud.url)
        seed = MeuRepository(db)
    }

    /**
     * Closes the database opened in setUp after each test.
     */
    @After fun tearDown() = db.close()

    /**
     * setup() takes the activity through create, start and resume and makes it visible. With
     * autoAdvance on, the Compose clock then jumps 2,000 ms past the seal. A test that turned
     * autoAdvance off, as firstStartPlaysTheSealThenShowsOnboarding does, keeps the clock where it
     * is so it can step through the seal itself.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The launch seal takes touches until it has finished.
        if (rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(2_000)
        // Lets recomposition and pending main-looper work settle before the caller queries nodes.
        rule.waitForIdle()
    }

    /**
     * Runs the passkey call through await, so biometric prompts are passed while it waits. A
     * Success yields its data; any other outcome fails the test with the outcome's text.
     */
    private fun <T> onPhone(block: suspend () -> PasskeyOutcome<T>): T =
        rule.await(block).let { result -> (result as? PasskeyOutcome.Success)?.data ?: throw AssertionError(result.toString()) }

    // A returning user: passkey registered and profile verified with the cloud, as onboarding leaves them.
    private fun signedIn(modules: Set<String> = setOf("assistant_brief", "notes", "reminders", "goals")): PasskeyAuthResult {
        // Registration needs an activity, and MainActivity only starts later, in the caller. A
        // bare ComponentActivity serves instead.
        val phone = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val auth = onPhone { MeuPasskeyManager.registerPasskey(phone, cloud.url) }
        // The session is saved first, and its sessionToken, accountId and credentialId are then
        // used for the profile sync.
        seed.saveAuthenticatedSession(auth)
        // The handle is derived from the credential id: lowercased, kept to letters and digits,
        // first 8 characters. For example, credential id "Ab-3_xYz9Q" gives "ab3xyz9q" and the
        // handle "ana.ab3xyz9q". It therefore changes with each new credential registered on the
        // shared server.
        val handle = "ana." + auth.credentialId.lowercase().filter { it.isLetterOrDigit() }.take(8)
        val sync: ProfileSyncResult = onPhone {
            MeuPasskeyManager.saveProfileToServer(cloud.url, auth.sessionToken, auth.accountId, auth.credentialId,
                "Ana Lima", handle, "Product designer", "Lisbon", "Morning runner, building local-first tools.")
        }
        // The module ids saved here decide which sections Today lays out once home() starts the
        // activity.
        seed.saveVerifiedProfile(sync, modules, completeOnboardingFlow = true)
        return auth
    }

    /**
     * Signs in, launches, then blocks until the Today greeting shows. While waiting, waitForText
     * keeps the main looper turning and passes any biometric prompt.
     */
    private fun home(modules: Set<String> = setOf("assistant_brief", "notes", "reminders", "goals")) {
        signedIn(modules)
        start()
        waitForText("Today, Ana.")
    }

    /**
     * Counts matches without asserting, so it returns false instead of failing when the text is
     * absent. It serves both the waits and the negative checks.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = rule.waitOnPhone { has(text) }
    /**
     * performScrollTo fails on a node outside any scrollable container. That failure is swallowed
     * and the click goes ahead.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * The label must sit on a selectable node, so this hits the dock item rather than a heading
     * with the same text. It then waits for the tab change to settle.
     */
    private fun dock(tab: MeuNavTab) = rule.onNode(hasText(tab.label) and isSelectable()).performClick().also { rule.waitForIdle() }
    /**
     * Builds an ACTION_SEND intent like one arriving from another app. Tests vary the text and the
     * MIME type to reach the blank and non-text paths.
     */
    private fun share(text: String, type: String = "text/plain") =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

    // The text handed to the system chooser that MainActivity started with [title].
    private fun chooserText(title: String): String {
        // nextStartedActivity removes the intent it returns, so each call consumes one started
        // activity. A call with nothing newly started returns null.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        // The shared text is the EXTRA_TEXT of the ACTION_SEND wrapped in EXTRA_INTENT. Either !!
        // fails the test if the chooser carries no wrapped text.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Runs with the clock paused so the seal can be sampled. At 300 ms the seal is present and
     * isAppearanceLightStatusBars is false, meaning light icons. After 2,000 ms more, the seal is
     * gone, the onboarding button shows, and the flag is true, meaning dark icons on a light bar.
     */
    @Test fun firstStartPlaysTheSealThenShowsOnboarding() {
        rule.mainClock.autoAdvance = false
        start()
        // The insets controller is read once and queried again after the seal, so the change in
        // bar appearance can be seen.
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithContentDescription("MEU seal").assertExists()
        assertFalse("light icons over the dark seal", bars.isAppearanceLightStatusBars)
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithContentDescription("MEU seal").assertDoesNotExist()
        rule.onNodeWithText("Create Hardware Passkey").assertIsDisplayed()
        assertTrue(bars.isAppearanceLightStatusBars)
    }

    /**
     * No session is seeded here. Registration runs through the app's own onboarding button, and
     * each waitForText passes the biometric prompt it raises.
     */
    @Test fun onboardingRegistersFillsTheProfileVerifiesAndOpensHome() {
        start()
        click("Create Hardware Passkey")
        waitForText("2 / 3")
        // Values go into the editable fields in on-screen order: name, handle, role, city, bio.
        // The index pairing breaks if the form's field order changes.
        listOf("Ana Lima", "ana.onboarded", "Product designer", "Lisbon", "Morning runner, building local-first tools.")
            .forEachIndexed { i, text -> rule.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(text) }
        waitForText("Ready to verify")
        click("Continue to Assistant")
        waitForText("3 / 3")
        click("Verify & Open My MEU")
        waitForText("Today, Ana.")
        // Every MeuNavTab entry must appear as a selectable dock item.
        MeuNavTab.entries.forEach { rule.onNode(hasText(it.label) and isSelectable()).assertIsDisplayed() }
        assertTrue(vault.isAuthenticatedHomeReady())
        assertEquals("ana.onboarded", vault.profile.handle)
    }

    @Test fun dockOpensEachTabAndTodayOpensSettingsAndSpotlight() {
        home()
        // Each pair is a tab and a text expected on that tab's screen. TODAY comes last, so the
        // Settings and search buttons used next are on screen.
        listOf(
            MeuNavTab.PEOPLE to "Import Contact", MeuNavTab.CARD to "Share Card", MeuNavTab.VAULT to "Private · On phone",
            MeuNavTab.ASSISTANT to "Answers from your vault on this phone", MeuNavTab.TODAY to "Today, Ana.",
        ).forEach { (tab, shown) ->
            dock(tab)
            rule.onNodeWithText(shown).assertExists()
        }
        rule.onNodeWithContentDescription("Settings").performClick()
        waitForText("Passkey identity, appearance, cloud sync & your profile.")
        click("Done")
        rule.waitForIdle()
        assertFalse(has("Passkey identity, appearance, cloud sync & your profile."))
        rule.onNodeWithContentDescription("Ask or search").performClick()
        waitForText("QUICK ACTIONS")
    }

    /**
     * Ids of the catalog entries enabled by default. Passing them to home() makes Today's sections
     * follow the default catalog instead of home()'s four-module set.
     */
    private val defaultModules = MeuRepository.defaultModulesCatalog().filter { it.enabled }.map { it.id }.toSet()
    /**
     * Y of the node's top in root coordinates. Comparing two of these tells which section is laid
     * out higher.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * One reminder, note and goal are seeded before sign-in so they appear on Today. The goal
     * shows as 0 of its target 3 runs.
     */
    @Test fun todayShowsASectionPerEnabledModuleInTheOrderSetInVault() {
        seed.addReminder("Call Sara", "Today · 18:00")
        seed.addNote("Venue idea", "Ask about the courtyard")
        seed.addGoal("Run", targetValue = 3.0, unit = "runs")
        home(defaultModules)
        rule.onNodeWithText("Ana, here is your local vault status.", substring = true).assertExists()
        listOf("Call Sara", "Venue idea", "0 / 3 runs").forEach { rule.onNodeWithText(it).assertExists() }
        // In the default order the assistant brief sits above the events section. One Down press
        // in Vault reverses the two.
        assertTrue(top("ASSISTANT BRIEF") < top("EVENTS & QUAKE"))
        dock(MeuNavTab.VAULT)
        click("Modules")
        // The first Down button moves the first module one place down; the later Today check shows
        // this puts the assistant brief below events.
        rule.onAllNodesWithText("Down")[0].performScrollTo().performClick()
        // The last switch is scrolled into view, so Notes' switch sits clear of the dock.
        rule.onAllNodes(isToggleable()).apply { get(5).performScrollTo(); get(3).performClick() }
        // Index 3 is taken to be the Notes switch. This assertion confirms the click turned off
        // Notes and not another module.
        assertFalse(vault.modules.single { it.id == "notes" }.enabled)
        dock(MeuNavTab.TODAY)
        assertTrue(top("ASSISTANT BRIEF") > top("EVENTS & QUAKE"))
        // A disabled module leaves neither its heading nor its items on Today.
        assertFalse(has("NOTES") || has("Venue idea"))
    }

    @Test fun checkingInToANewEventFromTodayMakesItTheActiveEvent() {
        home(defaultModules)
        // With the default modules, the first two editable fields on Today are the event name and
        // venue.
        val (name, venue) = rule.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        // Whitespace only keeps Check In disabled; the name needs non-blank text.
        name.performTextInput("   ")
        rule.onNodeWithText("Check In").assertIsNotEnabled()
        name.performTextReplacement("Design Night")
        venue.performTextInput("LX Factory")
        click("Check In")
        // Check In stores the event as active and checked in. Check Out keeps it active but clears
        // checkedIn, and People still lists it afterwards.
        assertTrue(vault.activeEvent!!.let { it.name == "Design Night" && it.checkedIn })
        rule.onNodeWithText("Active event: Design Night at LX Factory.", substring = true).assertExists()
        click("Check Out")
        assertFalse(vault.activeEvent!!.checkedIn)
        dock(MeuNavTab.PEOPLE)
        rule.onNodeWithText("Design Night").assertIsDisplayed()
    }

    @Test fun sharedTextOpensANewVaultNoteAtLaunchAndOnNewIntentButBlankOrOtherTypesAreIgnored() {
        signedIn()
        // Delivered as the launch intent. The saved body is later compared without the surrounding
        // spaces.
        start(share("  Article worth reading  "))
        waitForText("New note")
        click("Save Note")
        dock(MeuNavTab.TODAY)
        // newIntent delivers to the running activity, so this covers the path for an activity that
        // is already open.
        controller.newIntent(share("Second thought"))
        waitForText("New note")
        rule.onNodeWithText("Second thought").assertExists()
        click("Save Note")
        assertEquals(setOf("Article worth reading", "Second thought"), vault.notes.map { it.body }.toSet())
        dock(MeuNavTab.TODAY)
        // A blank text and then an image MIME type: neither opens a note, and Today stays shown.
        controller.newIntent(share("   "))
        controller.newIntent(share("a photo", "image/png"))
        rule.waitForIdle()
        assertFalse(has("New note"))
        assertTrue(has("Today, Ana."))
        assertEquals(2, vault.notes.size)
    }

    // Adds "Water the plants" for tomorrow 09:00 in Vault, then runs its WorkManager work.
    private fun addReminderAndRunItsWork(exactAllowed: Boolean, notificationsAllowed: Boolean): List<Notification> {
        // Both permissions are set before launch and hold through the reminder save.
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAllowed)
        if (notificationsAllowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The synchronous executor runs work on the calling thread as soon as it is allowed, so
        // the work state can be read right after setInitialDelayMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        home()
        dock(MeuNavTab.VAULT)
        click("Reminders")
        click("New Reminder")
        // The field is found by its placeholder text.
        rule.onNode(hasSetTextAction() and hasText("Coffee with Sara or stretch after run")).performTextInput("Water the plants")
        click("Tomorrow · 09:00")
        click("Save Reminder")
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // One exact alarm when allowed and none otherwise. The WorkManager lookup below expects
        // the work to be enqueued in both cases.
        assertEquals(if (exactAllowed) 1 else 0, alarms.size)
        val workManager = WorkManager.getInstance(app)
        // The work is looked up with the worker class name as tag; single() fails if the save
        // enqueued none or more than one.
        val work = workManager.getWorkInfosByTag(MeuReminderWorker::class.java.name).get().single()
        // Marks the initial delay as met, so the worker runs now instead of waiting for tomorrow
        // 09:00.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)
        // Everything NotificationManager received; empty when the worker posted nothing.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test fun reminderIsAnExactAlarmWhereAllowedAndItsWorkPostsTheNotification() {
        val posted = addReminderAndRunItsWork(exactAllowed = true, notificationsAllowed = true).single()
        assertTrue(has("Reminder set for Tomorrow · 09:00."))
        assertEquals(MeuReminderWorker.CHANNEL_ID, posted.channelId)
        assertEquals("Water the plants", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    /**
     * With neither permission, the work still succeeds but posts nothing. The confirmation text
     * differs from the exact-alarm one.
     */
    @Test fun reminderGoesToWorkManagerWithoutExactAlarmsAndPostsNothingWithoutPermission() {
        assertTrue(addReminderAndRunItsWork(exactAllowed = false, notificationsAllowed = false).isEmpty())
        assertTrue(has("Saved — MEU will notify you for Tomorrow · 09:00."))
    }

    @Test fun pickedContactBecomesAPersonButACancelledPickOrANamelessContactAddsNobody() {
        home()
        dock(MeuNavTab.PEOPLE)
        val before = vault.people.size
        // Each pick presses Import Contact and checks that an ACTION_PICK was started for a
        // result. It then serves a one-row cursor for the phone URI with id 7, holding [name] and
        // a fixed number, and returns [resultCode] with that URI.
        fun pick(name: String?, resultCode: Int = Activity.RESULT_OK) {
            click("Import Contact")
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, request.action)
            val contact = ContentUris.withAppendedId(Phone.CONTENT_URI, 7)
            shadowOf(activity.contentResolver).setCursor(contact, RoboCursor().apply {
                setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
                setResults(arrayOf(arrayOf(name, "+351 912 345 678")))
            })
            shadowOf(activity).receiveResult(request, resultCode, Intent().setData(contact))
            rule.waitForIdle()
        }
        // A cancelled result comes first, then a null display name. Neither changes the people
        // count.
        pick("Lena Park", Activity.RESULT_CANCELED)
        assertEquals(before, vault.people.size)
        pick(null)
        waitForText("Selected contact had no display name.")
        assertEquals(before, vault.people.size)
        pick("Lena Park")
        waitForText("Added Lena Park to People.")
        val person = vault.people.single { it.name == "Lena Park" }
        // The number is kept in the person's private notes with a "Phone: " prefix.
        assertEquals("Phone: +351 912 345 678", person.privateNotes)
    }

    @Test fun assistantHandsTextToTheShareSheetOrWithNoAppToTheClipboard() {
        seed.addPerson("Lena Park", "Writer", "Field Notes")
        home()
        dock(MeuNavTab.ASSISTANT)
        rule.onNode(hasSetTextAction()).performTextInput("draft intro to Lena")
        rule.onNodeWithContentDescription("Send message").performClick()
        waitForText("Send via Phone App")
        // The expected draft is read from the last chat message's actionPayload, so the checks
        // follow whatever the assistant wrote.
        val draft = vault.chatMessages.last().actionPayload
        click("Send via Phone App")
        assertEquals(draft, chooserText("Send via phone app"))
        waitForText("Target app changed or missing; opened Android Share Sheet for your contact.")

        // Removing MainActivity's intent filters leaves the send with nothing to resolve. The next
        // press starts no activity and puts the draft on the clipboard instead.
        shadowOf(app.packageManager).clearIntentFilterForActivity(ComponentName(app, MainActivity::class.java))
        click("Send via Phone App")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(draft, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        waitForText("No messaging handler available — draft copied for manual paste.")
    }

    @Test fun shareCardAndExportBackupOpenTheChooser() {
        home()
        dock(MeuNavTab.CARD)
        click("Share Card")
        // The chooser text must equal CardCodec's shareable text for the active card.
        assertEquals(CardCodec.toShareableText(vault.activeCard!!), chooserText("Share MEU Card"))
        dock(MeuNavTab.TODAY)
        rule.onNodeWithContentDescription("Settings").performClick()
        waitForText("Export Backup")
        click("Export Backup")
        // Only the opening of the exported JSON is checked: it must begin with its schema field.
        assertTrue(chooserText("Export MEU Backup").startsWith("{\"schema\":\"meu.vault.export.v1\""))
    }

    /**
     * The profile is changed on the server after sign-in. The launch must pick it up, so the local
     * city becomes Porto, while the stored session token stays the one from registration.
     */
    @Test fun savedSessionIsRevalidatedWithTheCloudOnStart() {
        val auth = signedIn()
        cloud.editProfile(auth.credentialId, "city" to "Porto")
        start()
        rule.waitOnPhone { vault.profile.city == "Porto" }
        assertEquals(auth.sessionToken, vault.settings.sessionToken)
    }
}
