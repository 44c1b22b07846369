/*
 * Renders AssistantScreen alone over a MeuRepository, themed from the repository's settings. Tab
 * selections and hand-offs are recorded in lists, and each test checks a command's effect through
 * repo.state. The send helper types into the single text field, presses send, and waits up to 5 s
 * for a reply, so each test reads state after the reply exists.
 */
package com.milezo.app.ui.assistant

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.screens.AssistantScreen
import com.milezo.app.ui.theme.MeuTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var repo: MeuRepository
    /**
     * Each hand-off as channel to message, in call order; tests read the message half.
     */
    private val handOffs = mutableListOf<Pair<String, String>>()
    private val tabs = mutableListOf<MeuNavTab>()

    @Before
    fun setUp() {
        repo = MeuRepository(MeuDatabase(ApplicationProvider.getApplicationContext()))
        // Hosted as MeuAppRoot hosts it; no remote LLM is set, so the engine answers locally.
        rule.setContent {
            // Collecting the state recomposes the screen whenever the repository changes.
            val state by repo.state.collectAsState()
            MeuTheme(mode = state.settings.theme) {
                AssistantScreen(
                    state = state,
                    repository = repo,
                    onSelectTab = { tabs += it },
                    onOpenVaultSection = {},
                    onHandOff = { channel, message -> handOffs += channel to message },
                )
            }
        }
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send message").performClick()
        // A non-user last message means a reply has been added. lastOrNull keeps the check false,
        // not failing, while the chat is empty.
        rule.waitUntil(5_000) { repo.state.value.chatMessages.lastOrNull()?.isUser == false }
    }

    @Test
    fun remindAddsAReminderAndSaysSo() {
        send("remind me to call Sara in 2 hours")
        assertEquals(1, repo.state.value.reminders.size)
        assertTrue(repo.state.value.chatMessages.last().text.startsWith("Reminder saved"))
        rule.onNodeWithText(repo.state.value.chatMessages.last().text).assertExists()
    }

    @Test
    fun fitnessLogIsAddedOnceMovementIsTurnedOn() {
        send("log 3000 steps")
        // Logging needs Movement enabled, and the reply offers to turn it on. After the press,
        // exactly one log with value 3000 must exist.
        rule.onNodeWithText("Turn On Movement").performScrollTo().performClick()
        assertEquals(3000.0, repo.state.value.fitnessLogs.single().value, 0.0)
    }

    @Test
    fun addGoalAddsAGoal() {
        send("add goal read 10 books")
        assertEquals(1, repo.state.value.goals.size)
    }

    @Test
    fun draftIntroSendsThroughHandOff() {
        repo.addPerson("Lena Park", "Writer", "Field Notes")
        send("draft intro to Lena")
        rule.onNodeWithText("Send via Phone App").performScrollTo().performClick()
        // The hand-off must carry the draft stored as the last message's actionPayload.
        assertEquals(repo.state.value.chatMessages.last().actionPayload, handOffs.single().second)
    }

    @Test
    fun promptChipSendsItsPrompt() {
        rule.onNodeWithText("Who should I meet?").performClick()
        // Two messages are expected: the chip's prompt and the reply.
        rule.waitUntil(5_000) { repo.state.value.chatMessages.size == 2 }
        assertEquals("Who should I meet?", repo.state.value.chatMessages.first().text)
        // onLast takes the newest Open People button when several are shown.
        rule.onAllNodesWithText("Open People").onLast().performScrollTo().performClick()
        assertEquals(listOf(MeuNavTab.PEOPLE), tabs)
    }

    @Test
    fun emptyInputSendsNothing() {
        // Whitespace only: the send press adds nothing to the chat.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Send message").performClick()
        rule.waitForIdle()
        assertTrue(repo.state.value.chatMessages.isEmpty())
    }
}
