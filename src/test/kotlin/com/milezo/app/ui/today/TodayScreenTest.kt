/*
 * Drives TodayScreen under Robolectric against a real MeuRepository on a freshly deleted database,
 * then checks the repository's state and a log of callbacks. Each test onboards before hosting,
 * and data added after host still appears because the screen recomposes whenever the collected
 * state changes. Navigation callbacks append short strings to calls and the reminder hook appends
 * to scheduled, so tests compare those lists with the exact actions expected, in order.
 */
package com.milezo.app.ui.today

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.ReminderEntity
import com.milezo.app.data.UserProfile
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.screens.TodayScreen
import com.milezo.app.ui.theme.MeuTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A tall 600 by 2000 dp window keeps the lower sections on screen, so assertIsDisplayed and taps
 * work without scrolling; one test overrides it with a phone size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2000dp")
class TodayScreenTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scheduled = mutableListOf<ReminderEntity>()
    private val calls = mutableListOf<String>()
    private lateinit var repository: MeuRepository

    @Before
    fun setUp() {
        // Removes the database file of this name before each test, so the repository opened below
        // starts without rows from an earlier test.
        app.deleteDatabase("meu_home_vault.db")
        // The scheduling hook only records the reminder and returns null, so reminder tests see
        // what was handed to scheduling without any alarm being set.
        repository = MeuRepository(MeuDatabase(app), onScheduleReminder = { scheduled += it; null })
    }

    /**
     * With the sample event off, only what a test adds is present; the module ids become a set, so
     * a repeated id counts once.
     */
    private fun onboard(vararg modules: String) =
        repository.completeOnboarding(UserProfile(name = "Ana Silva", role = "Designer"), modules.toSet(), loadSampleEvent = false)

    // Hosts the screen the way MeuAppRoot does, recording where its callbacks lead.
    private fun host() = compose.setContent {
        val state by repository.state.collectAsState()
        MeuTheme(mode = state.settings.theme) {
            TodayScreen(
                state = state,
                repository = repository,
                onSelectTab = { calls += "tab $it" },
                onOpenVaultSection = { section -> calls += "vault $section" },
                onOpenSettings = { calls += "settings" },
                onOpenSpotlight = { calls += "spotlight" },
            )
        }
    }

    /**
     * onNodeWithText needs exactly one match, so a label that shows twice or not at all fails the
     * test here.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun quickNoteRefusesAnEmptyNoteAndSavesIntoTheVault() {
        onboard("notes")
        host()
        tap("+ Note")
        compose.onNodeWithText("Save Note").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Write freely...")).performTextInput("Ask Sara about the venue")
        tap("Save Note")
        assertEquals("Ask Sara about the venue", repository.state.value.notes.single().body)
        compose.onNodeWithText("New note").assertDoesNotExist()
    }

    @Test
    fun quickReminderWithAPresetIsSavedAndScheduled() {
        onboard("reminders")
        host()
        tap("+ Reminder")
        compose.onNode(hasSetTextAction() and hasText("Coffee with Sara or stretch after run")).performTextInput("Stretch")
        tap("In 30 min")
        tap("Save Reminder")
        val reminder = repository.state.value.reminders.single()
        assertEquals("In 30 min", reminder.dueLabel)
        assertEquals(listOf(reminder.id), scheduled.map { it.id })
        // Minutes from now to the due time: a due time 1,800,000 ms ahead gives 30.0, and the
        // one-minute tolerance absorbs the time the test itself takes.
        val minutes = (reminder.dueEpochMs - System.currentTimeMillis()) / 60_000.0
        assertEquals(30.0, minutes, 1.0)
    }

    @Test
    fun headerAndQuickActionsCallTheirCallbacks() {
        onboard("notes")
        host()
        tap("Pulse Quake")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithContentDescription("Ask or search").performClick()
        // Order matters: the quick action opens the People tab, then the header's Settings and
        // search icons fire in turn.
        assertEquals(listOf("tab ${MeuNavTab.PEOPLE}", "settings", "spotlight"), calls)
    }

    @Test
    fun quietTodayOpensTheModuleStudio() {
        onboard()
        host()
        compose.onNodeWithText("Your Today screen is quiet").assertIsDisplayed()
        tap("Customize Today")
        // Across these tests the section indexes are 0 for notes, 1 for reminders, 2 for goals and
        // movement, and 3 for the module studio reached here.
        assertEquals(listOf("vault 3"), calls)
    }

    @Test
    fun movementStripShowsTodayAndOpensTheMovementSection() {
        onboard("fitness")
        repository.addFitnessLog("steps", 4200.0, "steps")
        repository.addFitnessLog("water", 1.5, "L")
        // A log dated in 2020 falls outside today, so the strip shows 4200 rather than 5100 steps,
        // and minutes, with no log, show 0 min.
        repository.addFitnessLog("steps", 900.0, "steps", dateIso = "2020-01-01")
        host()
        compose.onNodeWithText("4200").assertIsDisplayed()
        compose.onNodeWithText("1.5 L").assertIsDisplayed()
        compose.onNodeWithText("0 min").assertIsDisplayed()
        tap("Steps")
        assertEquals(listOf("vault 2"), calls)
    }

    @Test
    fun tappingAReminderCompletesItAndTheLinkOpensTheReminders() {
        onboard("reminders")
        repository.addReminder("Stretch", "In 30 min")
        host()
        compose.onNodeWithText("In 30 min").assertIsDisplayed()
        tap("Stretch")
        assertTrue(repository.state.value.reminders.single().completed)
        compose.onNodeWithText("No open reminders.").assertIsDisplayed()
        tap("All Reminders")
        assertEquals(listOf("vault 1"), calls)
    }

    @Test
    fun notesHideASecretBodyAndGoalsShowProgressEachOpeningItsVaultSection() {
        onboard("notes", "goals")
        repository.addNote("Door code", "4471", isSecret = true)
        repository.addNote("Venue idea", "Ask about the courtyard")
        host()
        compose.onNodeWithText("No goals yet.").assertIsDisplayed()
        // Added after host, so the goal card appears only because the collected state recomposes
        // the screen.
        repository.addGoal("Run", targetValue = 3.0, unit = "runs")
        compose.onNodeWithText("0 / 3 runs").assertIsDisplayed()
        compose.onNodeWithText("Ask about the courtyard").assertIsDisplayed()
        compose.onNodeWithText("Door code").assertIsDisplayed()
        // The secret note shows its title but never its body.
        compose.onNodeWithText("4471").assertDoesNotExist()
        tap("Door code")
        tap("Run")
        assertEquals(listOf("vault 0", "vault 2"), calls)
    }

    @Test
    fun tappingAnotherEventMakesItTheActiveOne() {
        onboard("events_quake")
        repository.addEvent("Design Night", "LX Factory", "")
        repository.addEvent("Courtyard Meetup", "", "May 2")
        host()
        // Before any tap, this subtitle is expected for the event added with an empty venue and
        // the date May 2.
        compose.onNodeWithText("Main Venue · May 2").assertIsDisplayed()
        tap("Design Night")
        assertEquals("Design Night", repository.state.value.activeEvent!!.name)
        compose.onNodeWithText("Courtyard Meetup").assertIsDisplayed()
    }

    // On a 411 dp phone each quick action shows its whole label on one line.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun quickActionLabelsShowWhole() {
        onboard()
        host()
        listOf("+ Note", "+ Reminder", "Pulse Quake").forEach { label ->
            val layouts = mutableListOf<TextLayoutResult>()
            // The unmerged tree reaches the Text node itself, whose GetTextLayoutResult action
            // fills the list with its layout.
            compose.onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            assertFalse(label, layouts.single().hasVisualOverflow)
        }
    }
}
