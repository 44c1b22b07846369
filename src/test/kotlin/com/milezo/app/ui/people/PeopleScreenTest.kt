/*
 * Robolectric Compose tests of PeopleScreen, hosted on a repository over the app's database. The
 * phone-contact picker and hand-off callbacks only record their calls for the tests to read. Each
 * test seeds people through repository calls such as addPerson, drives the screen by visible text,
 * and checks both the rendered nodes and repo.state. The content is set in setUp, so every test
 * begins with no one added, and later additions reach the screen through the collected state flow.
 */
package com.milezo.app.ui.people

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.screens.PeopleScreen
import com.milezo.app.ui.theme.MeuTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var repo: MeuRepository
    /**
     * Counts calls to the picker callback.
     */
    private var picks = 0
    /**
     * Records each hand-off as a pair of the callback's two arguments, in call order.
     */
    private val handOffs = mutableListOf<Pair<String, String>>()

    @Before
    fun setUp() {
        repo = MeuRepository(MeuDatabase(ApplicationProvider.getApplicationContext()))
        // Hosted as MeuAppRoot hosts it.
        rule.setContent {
            val state by repo.state.collectAsState()
            MeuTheme(mode = state.settings.theme) {
                PeopleScreen(
                    state = state,
                    repository = repo,
                    onPickSystemContact = { picks++ },
                    onHandOff = { channel, message -> handOffs += channel to message },
                    onOpenSpotlight = {},
                )
            }
        }
    }

    /**
     * Every click scrolls first, so this helper suits only nodes inside a scrollable container;
     * the import test clicks its button directly.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun addPersonSheetAddsANamedPersonAndRefusesABlankName() {
        // "Add Person" appears more than once, so the first match is clicked to open the sheet.
        rule.onAllNodesWithText("Add Person").onFirst().performClick()
        // Saving while the name is still empty must add nobody.
        rule.onNodeWithText("Save Person").performClick()
        assertTrue(repo.state.value.people.isEmpty())
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Rui Costa")
        rule.onNodeWithText("Save Person").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf("Rui Costa"), repo.state.value.people.map { it.name })
        rule.onNodeWithText("Rui Costa").assertExists()
        rule.onNodeWithText("No one in this room yet").assertDoesNotExist()
    }

    @Test
    fun importButtonOpensThePhonePicker() {
        rule.onNodeWithText("Import Contact").performClick()
        assertEquals(1, picks)
    }

    @Test
    fun filtersNarrowTheListAndAnEmptyFilterSaysSo() {
        repo.addPerson("Vera Lopes", "Designer", "Sol", verified = true)
        repo.addPerson("Ugo Neri", "Engineer", "Juno")
        // Vera is added as verified and Ugo is not, so "Verified" keeps only Vera. Neither is
        // connected, so "Connected" empties the list and shows the empty-filter text.
        click("Verified")
        rule.onNodeWithText("Vera Lopes").assertExists()
        rule.onNodeWithText("Ugo Neri").assertDoesNotExist()
        click("Connected")
        rule.onNodeWithText("No matching people").assertExists()
    }

    @Test
    fun quakeRanksBySharedLookingForAndOffering() {
        // Zed's lookingFor equals the profile's offering and his offering equals its lookingFor,
        // while Ann shares neither, so Zed must rank first. Rank is read from each name's y
        // position in the root.
        repo.updateProfile(repo.state.value.profile.copy(lookingFor = "trail running", offering = "design feedback"))
        repo.addPerson("Ann Beta", "Potter", "Clay", lookingFor = "pottery", offering = "ceramics")
        repo.addPerson("Zed Alpha", "Runner", "Trail", lookingFor = "design feedback", offering = "trail running")
        click("Run Quake")
        rule.onNodeWithText("2 ranked by shared interests").assertExists()
        val zed = rule.onNodeWithText("Zed Alpha").fetchSemanticsNode().positionInRoot.y
        val ann = rule.onNodeWithText("Ann Beta").fetchSemanticsNode().positionInRoot.y
        assertTrue("best match first", zed < ann)
    }

    @Test
    fun selectingAMatchShowsThePersonAndSavesTheTrimmedNote() {
        val person = repo.addPerson("Lena Park", "Writer", "Field Notes", lookingFor = "film photography")
        click("Lena Park")
        rule.onNodeWithText("Looking for: film photography").assertExists()
        // Leading and trailing spaces are typed so the stored note can show that it was trimmed.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("  coffee on Friday  ")
        click("Save Note")
        assertEquals("coffee on Friday", repo.state.value.people.single { it.id == person.id }.privateNotes)
        // The trimmed draft now equals the stored note, so Save Note hides.
        rule.onNodeWithText("Save Note").assertDoesNotExist()
    }

    @Test
    fun mutualFindCountsDownAndStops() {
        repo.addPerson("Lena Park", "Writer", "Field Notes", zone = "Garden Steps")
        click("Lena Park")
        click("Mutual Find")
        rule.onNodeWithText("Finding Lena Park").assertExists()
        // The countdown starts at 05:00, and advancing the test clock 2,000 ms must bring it to
        // 04:58.
        rule.onNodeWithText("05:00").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("04:58").assertExists()
        click("Stop Sharing")
        rule.onNodeWithText("Finding Lena Park").assertDoesNotExist()
    }

    @Test
    fun blockedPersonIsRestored() {
        val person = repo.addPerson("Lena Park", "Writer", "Field Notes")
        click("Lena Park")
        click("Block")
        assertTrue(repo.state.value.people.single().blocked)
        click("Restore")
        assertFalse(repo.state.value.people.single { it.id == person.id }.blocked)
    }

    @Test
    fun introDraftGoesToHandOffWithThePersonsName() {
        repo.addPerson("Lena Park", "Writer", "Field Notes")
        click("Lena Park")
        click("Draft Intro")
        // The first element passed to onHandOff is the person's name, and the second is the
        // drafted message, which must not be blank.
        assertEquals("Lena Park", handOffs.single().first)
        assertTrue(handOffs.single().second.isNotBlank())
    }
}
