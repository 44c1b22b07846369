/*
 * Renders CommandSpotlightSheet over a MeuRepository. It counts dismissals and records the tab and
 * vault-section callbacks. typeAndRun types a command, presses RUN and waits up to 5 s for a DONE
 * label; tests then check the repository and which callback fired. Typing without RUN only shows a
 * preview and stores nothing.
 */
package com.milezo.app.ui.assistant

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.screens.CommandSpotlightSheet
import com.milezo.app.ui.theme.MeuTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandSpotlightSheetTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var repo: MeuRepository
    private val tabs = mutableListOf<MeuNavTab>()
    /**
     * Vault section indices passed to onOpenVaultSection; the reminder flow reports section 1.
     */
    private val sections = mutableListOf<Int>()
    /**
     * Number of onDismiss calls; opening a vault section must dismiss the sheet exactly once.
     */
    private var closes = 0

    @Before
    fun setUp() {
        repo = MeuRepository(MeuDatabase(ApplicationProvider.getApplicationContext()))
        // A person with a blank name must not blank the starters' first name.
        repo.addPerson("", "", "")
        rule.setContent {
            val state by repo.state.collectAsState()
            MeuTheme(mode = state.settings.theme) {
                CommandSpotlightSheet(
                    state = state,
                    repo = repo,
                    onDismiss = { closes++ },
                    onNavigateTab = { tabs += it },
                    onOpenVaultSection = { sections += it },
                    onHandOffMessage = { _, _ -> },
                )
            }
        }
    }

    private fun typeAndRun(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("RUN").performClick()
        // fetchSemanticsNodes returns empty instead of failing while DONE is not yet shown.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("DONE")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun typingShowsTheLivePreview() {
        rule.onNode(hasSetTextAction()).performTextInput("log 3000 steps")
        rule.onNodeWithText("Log 3000", substring = true).assertExists()
        // The preview does not run the command, so no chat message is stored.
        assertTrue(repo.state.value.chatMessages.isEmpty())
    }

    @Test
    fun runGivesTheReplyAndOpenVaultMovesTheTab() {
        typeAndRun("remind me to call Sara in 2 hours")
        assertEquals(1, repo.state.value.reminders.size)
        // Open Vault reports section 1 and closes the sheet once.
        rule.onNodeWithText("Open Vault").performClick()
        assertEquals(listOf(1), sections)
        assertEquals(1, closes)
    }

    @Test
    fun openPeopleMovesTheTab() {
        typeAndRun("who should I meet?")
        rule.onNodeWithText("Open People").performClick()
        assertEquals(listOf(MeuNavTab.PEOPLE), tabs)
    }

    @Test
    fun startersPrefillOrRun() {
        // This starter only fills the input: the field holds its text and the chat stays empty.
        rule.onNodeWithText("Remind me to call Sara at 5pm").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("Remind me to call Sara at 5pm"))
        assertTrue(repo.state.value.chatMessages.isEmpty())

        // This starter runs at once and needs Movement, so the test waits for the Turn On Movement
        // offer.
        rule.onNodeWithText("Log 8000 steps").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Turn On Movement")).fetchSemanticsNodes().isNotEmpty() }
        // Turning movement on logs the steps and replaces the reply in place.
        rule.onNodeWithText("Turn On Movement").performClick()
        assertEquals(8000.0, repo.state.value.fitnessLogs.single().value, 0.0)
        rule.onNodeWithText("Movement enabled and logged", substring = true).assertExists()
        rule.onNodeWithText("Open Vault").assertExists()
    }
}
