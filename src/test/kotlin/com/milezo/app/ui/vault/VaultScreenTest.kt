/*
 * Drives VaultScreen's note, reminder, goal, movement and module sections under Robolectric, with
 * a real repository on a fresh database and reminders passed through SafeAlarmScheduler to the
 * shadowed AlarmManager. The host keeps the selected section in local state and exposes shared
 * text through a flow. Tests therefore move between sections by tapping their tabs and can set a
 * share before hosting. Each test acts only through visible labels and field text, then checks the
 * repository's state or the alarms the shadow recorded.
 */
package com.milezo.app.ui.vault

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.adapters.AndroidAlarmBackend
import com.milezo.app.adapters.SafeAlarmScheduler
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.UserProfile
import com.milezo.app.ui.screens.VaultScreen
import com.milezo.app.ui.theme.MeuTheme
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/**
 * A tall 600 by 2000 dp window keeps most content on screen; the module list still needs
 * performScrollTo.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2000dp")
class VaultScreenTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Under Robolectric this AlarmManager is shadowed, so shadowOf(alarms) later lists what the
     * scheduler set.
     */
    private val alarms = app.getSystemService(AlarmManager::class.java)!!
    /**
     * Stands in for text shared into the app; the screen's consume callback resets it to empty.
     */
    private val share = MutableStateFlow("")
    private lateinit var repository: MeuRepository

    @Before
    fun setUp() {
        app.deleteDatabase("meu_home_vault.db")
        // Scheduling runs as MainActivity wires it: SafeAlarmScheduler over the phone's AlarmManager.
        val scheduler = SafeAlarmScheduler(AndroidAlarmBackend(alarms, { PendingIntent.getBroadcast(app, 0, Intent("meu.reminder"), PendingIntent.FLAG_IMMUTABLE) }, {}))
        // Only the due time reaches the scheduler, so a saved reminder shows up as one alarm at
        // that instant.
        repository = MeuRepository(MeuDatabase(app), onScheduleReminder = { scheduler.scheduleReminder(it.dueEpochMs) })
        // Every test starts onboarded with these three modules; fitness is switched on only inside
        // the tests that need it.
        repository.completeOnboarding(UserProfile(name = "Ana Silva", role = "Designer"), setOf("notes", "reminders", "goals"), loadSampleEvent = false)
    }

    // Hosts the screen the way MeuAppRoot does.
    private fun host() = compose.setContent {
        val state by repository.state.collectAsState()
        val incomingShare by share.collectAsState()
        // Starts at section 0, the notes list, and changes only through onSelectSection, as when a
        // tab is tapped.
        var vaultSection by remember { mutableIntStateOf(0) }
        MeuTheme(mode = state.settings.theme) {
            VaultScreen(
                state = state,
                repo = repository,
                selectedSection = vaultSection,
                onSelectSection = { vaultSection = it },
                incomingSharedText = incomingShare,
                onConsumeSharedText = { share.value = "" },
                onOpenSpotlight = {},
            )
        }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    // Fields are found by their placeholder while empty, or by the text they hold.
    private fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
    /**
     * Finds a field by the text it now holds, such as the goal form's 5 or sessions, and replaces
     * that text whole.
     */
    private fun retype(old: String, text: String) = compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(text)
    /**
     * A getter, so every use reads the repository's latest state.
     */
    private val notes get() = repository.state.value.notes

    @Test
    fun noteIsMadeEditedWithItsLockKeptFoundAndDeleted() {
        host()
        tap("New Note")
        type("Write freely...", "Quarterly tax plan\nCall the accountant")
        // Meeting matches more than one node while the editor is open; the last match is the one
        // clicked.
        compose.onAllNodesWithText("Meeting").onLast().performClick()
        // onNode needs a single toggleable node, and the assertions after saving expect this
        // toggle to make the note secret.
        compose.onNode(isToggleable()).performClick()
        tap("Save Note")
        // An empty title is taken from the body's first line.
        assertEquals("Quarterly tax plan", notes.single().title)
        assertTrue(notes.single().isSecret)

        tap("Quarterly tax plan")
        retype("Quarterly tax plan", "Tax plan")
        tap("Save Note")
        assertEquals("Tax plan", notes.single().title)
        assertTrue("an edit keeps Lock as Private", notes.single().isSecret)

        // The search matches the body's second line, not only the title.
        type("Search notes by title, text, or tag...", "accountant")
        compose.onNodeWithText("Tax plan").assertIsDisplayed()
        retype("accountant", "")
        // With the search cleared, the Daily filter hides this Meeting note; tapping Meeting
        // brings it back so it can be opened and deleted.
        tap("Daily")
        compose.onNodeWithText("No notes yet").assertIsDisplayed()
        tap("Meeting")
        tap("Tax plan")
        tap("Delete")
        assertTrue(notes.isEmpty())
    }

    @Test
    fun keyLikeTextShowsTheGuardBanner() {
        host()
        tap("New Note")
        type("Write freely...", "deploy key sk-live4f9A0b1C2d3E4f5G6h")
        tap("Save Note")
        compose.onNodeWithText("Looks like a sensitive key", substring = true).assertIsDisplayed()
        assertTrue(notes.single().secretWarning)
    }

    @Test
    fun sharedTextOpensPrefilledAndIsCleared() {
        share.value = "Article worth reading"
        host()
        compose.onNodeWithText("New note").assertIsDisplayed()
        compose.onNodeWithText("Article worth reading").assertIsDisplayed()
        // Lets the consume callback run, so the flow is back to an empty string before Save.
        compose.waitForIdle()
        assertEquals("", share.value)
        tap("Save Note")
        assertEquals("Article worth reading", notes.single().body)
    }

    @Test
    fun reminderWithPresetIsScheduledCompletedAndDeleted() {
        // Makes the shadow report that exact alarms are allowed before anything is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        host()
        tap("Reminders")
        tap("New Reminder")
        type("Coffee with Sara or stretch after run", "Water the plants")
        tap("Tomorrow · 09:00")
        tap("Save Reminder")
        compose.onNodeWithText("Reminder set for Tomorrow · 09:00.").assertIsDisplayed()
        // Exactly one alarm must exist; its trigger time is read back in the default time zone.
        val due = Calendar.getInstance().apply { timeInMillis = shadowOf(alarms).scheduledAlarms.single().triggerAtTime }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        // A run on day 100 of the year expects the alarm on day 101 at 09:00.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR))
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, due.get(Calendar.MINUTE))

        tap("Water the plants")
        assertTrue(repository.state.value.reminders.single().completed)
        // Completing the only reminder drops the open count in the header to zero.
        compose.onNodeWithText("REMINDERS (0 OPEN)").assertIsDisplayed()
        compose.onNodeWithContentDescription("Delete reminder").performClick()
        assertTrue(repository.state.value.reminders.isEmpty())
    }

    @Test
    fun goalIsAddedAndItsProgressAdjusted() {
        host()
        tap("Goals")
        tap("Add Goal")
        type("Morning runs this week", "Read a chapter")
        // 5 and sessions are the values the goal form holds before editing.
        retype("5", "3")
        retype("sessions", "chapters")
        tap("Save Goal")
        compose.onNodeWithText("0 / 3 chapters").assertIsDisplayed()
        tap("+1")
        tap("+1")
        compose.onNodeWithText("2 / 3 chapters").assertIsDisplayed()
        // A streak of two shows its badge.
        compose.onNodeWithText("🔥").assertIsDisplayed()
        tap("−1")
        val goal = repository.state.value.goals.single()
        assertEquals(1.0, goal.currentValue, 0.0)
        // After the decrement the progress is 1.0, yet the streak of two set by the two increments
        // stays.
        assertEquals(2, goal.streakDays)
        tap("Remove")
        assertTrue(repository.state.value.goals.isEmpty())
    }

    @Test
    fun movementIsAllowedTurnedOnAndLogged() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        host()
        tap("Goals")
        // The permission was already granted on the shadow app before hosting.
        tap("Allow Activity Permissions")
        // The granted permission installs the daily step goal, shown read-only with its bar.
        compose.onNodeWithText("0 / 10000 steps").assertIsDisplayed()
        tap("Turn On Movement")
        assertTrue(repository.state.value.isModuleActiveWithPermission("fitness"))
        tap("+2k")
        tap("Log custom")
        type("4000", "1500")
        tap("Save Log")
        // 2000 from +2k plus the custom 1500 gives 3500 steps.
        compose.onNodeWithText("3500 steps").assertIsDisplayed()
        compose.onNodeWithText("RECENT STEPS").assertIsDisplayed()
        tap("Water")
        tap("+0.5L")
        // Sorted so that storage order does not matter; descending order puts water before the two
        // steps entries.
        assertEquals(listOf("water", "steps", "steps"), repository.state.value.fitnessLogs.map { it.metric }.sortedDescending())
        // onNode requires a single Delete entry button on the current view; one log goes, leaving
        // two.
        compose.onNodeWithContentDescription("Delete entry").performClick()
        assertEquals(2, repository.state.value.fitnessLogs.size)
    }

    @Test
    fun moduleIsToggledMovedDownAndItsPermissionGranted() {
        host()
        tap("Modules")
        // A function, so each call sorts the latest modules by sortOrder.
        val modules = { repository.state.value.modules.sortedBy { it.sortOrder } }
        assertEquals("assistant_brief", modules().first().id)
        // The first Down button is expected to belong to the top module, so assistant_brief swaps
        // with events_quake; scrolling first brings the button on screen.
        compose.onAllNodesWithText("Down")[0].performScrollTo().performClick()
        assertEquals(listOf("events_quake", "assistant_brief"), modules().take(2).map { it.id })
        tap("Allow")
        assertTrue(modules().single { it.id == "fitness" }.permissionGranted)
        // Allow grants the permission but leaves the module off.
        assertFalse(modules().single { it.id == "fitness" }.enabled)
        // Index 5 is the toggle that the next assertion expects to switch fitness on; the index
        // depends on the order of toggles in the list.
        compose.onAllNodes(isToggleable())[5].performScrollTo().performClick()
        assertTrue(repository.state.value.isModuleActiveWithPermission("fitness"))
        tap("Revoke")
        assertFalse(repository.state.value.isModuleEnabled("fitness"))
    }
}
