package com.milezo.app.data

import androidx.test.core.app.ApplicationProvider
import com.milezo.app.stubs.MeuCloudServer
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeuAssistantEngineTest {
    private lateinit var repo: MeuRepository
    private val state get() = repo.state.value

    private fun turn(text: String) = MeuAssistantEngine.executeLocalTurn(text, repo)!!

    @Before
    fun setUp() {
        repo = MeuRepository(MeuDatabase(ApplicationProvider.getApplicationContext()))
    }

    @Test
    fun remindCommandsInHoursAndAtTime() {
        val before = System.currentTimeMillis()
        assertEquals("Reminder saved: \"call mom\" for 2 h. Saved to Reminders.", turn("Remind me to call mom in 2 hours").text)
        assertTrue(state.reminders.single().dueEpochMs >= before + 7_200_000L)
        turn("remind me to stretch at 5pm")
        assertEquals("Today · 5pm", state.reminders.first { it.title == "stretch" }.dueLabel)
        turn("remind me to water plants tomorrow at 7:30")
        assertEquals("Tomorrow · 7:30", state.reminders.first { it.title == "water plants" }.dueLabel)
        turn("remind me to renew the pass tomorrow")
        // Each alarm is set for the day and clock time that its label shows.
        fun dueAt(title: String) = Calendar.getInstance().apply { timeInMillis = state.reminders.first { it.title == title }.dueEpochMs }
        val today = Calendar.getInstance()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        listOf(Triple("stretch", today, 17 to 0), Triple("water plants", tomorrow, 7 to 30), Triple("renew the pass", tomorrow, 9 to 0))
            .forEach { (title, day, clock) ->
                val due = dueAt(title)
                assertEquals(title, listOf(day.get(Calendar.DAY_OF_YEAR), clock.first, clock.second),
                    listOf(due.get(Calendar.DAY_OF_YEAR), due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)))
            }
    }

    @Test
    fun fitnessNeedsItsModuleThenLogs() {
        repo.completeOnboarding(UserProfile(name = "Ana"), setOf("notes"), loadSampleEvent = false)
        assertEquals(MeuAssistantEngine.ACTION_ENABLE_FITNESS, turn("log 8,000 steps").actionHint)
        repo.toggleModule("fitness", true)
        assertEquals("Logged 8000 steps (steps). Today's total: 8000 steps.", turn("log 8,000 steps").text)
        assertTrue(turn("drank 500 ml of water").text.startsWith("Logged 0.5 L (water)"))
        assertTrue(turn("slept 7.5 hours of sleep").text.startsWith("Logged 7.5 h (sleep)"))
    }

    @Test
    fun goalNoteAndSearch() {
        assertEquals("Goal added: \"read 12 books\" (target 12 books).", turn("add goal read 12 books").text)
        assertEquals(12.0 to "books", state.goals.single().let { it.targetValue to it.unit })
        // A count of steps inside a goal or a note is the goal's target or the note's text, not a log.
        repo.completeOnboarding(UserProfile(name = "Ana"), setOf("fitness"), loadSampleEvent = false)
        assertEquals("Goal added: \"walk 10000 steps daily\" (target 10000 steps).", turn("add goal walk 10000 steps daily").text)
        assertEquals("Saved note \"did 5000 steps with Rosa\" to your local Vault.", turn("note: did 5000 steps with Rosa").text)
        assertEquals(emptyList<Any>(), state.fitnessLogs)
        assertEquals("Saved note \"Coffee beans from Rosa\" to your local Vault.", turn("note: Coffee beans from Rosa").text)
        assertTrue(turn("note: password: hunter2").text.contains("secret-like credential pattern"))
        assertEquals("Found 1 note(s):\nCoffee beans from Rosa: Coffee beans from Rosa", turn("search notes coffee").text)
        assertEquals("No non-secret notes matched \"hunter2\".", turn("search notes hunter2").text)
    }

    @Test
    fun draftIntroFindsPersonByFirstNameAndBrief() {
        repo.completeOnboarding(UserProfile(name = "Ana Silva", role = "Designer"), setOf("notes"), loadSampleEvent = true)
        val draft = turn("draft intro to Lucas about offline sync")
        assertEquals(MeuAssistantEngine.ACTION_SEND_INTENT, draft.actionHint)
        assertEquals("Lucas, this is Ana Silva, Designer. Would love to connect for five minutes about offline sync. I can stop by Espresso Bar · Terrace.", draft.actionPayload)
        assertTrue(draft.text.startsWith("Draft ready for Lucas Ferreira (Systems Engineer, Juno Labs)."))
        val brief = turn("brief").text
        assertTrue(brief, brief.startsWith("Ana, here is your local vault status.\n• Next reminder: Coffee with Sara at the Roastery (Today · 13:40) · 2 open in total."))
        assertTrue(brief, brief.contains("\n• Evening Courtyard Meetup: "))
    }

    @Test
    fun quakeRanksBySharedTokens() {
        repo.updateProfile(UserProfile(name = "Ana", lookingFor = "rust compilers", offering = "design"))
        repo.addPerson("Amy Potter", "Potter", "Clay Co", offering = "ceramics, pottery")
        repo.addPerson("Zed Rustacean", "Engineer", "Oxide", offering = "rust compilers, tooling", lookingFor = "design")
        val ranked = MeuAssistantEngine.rankQuakeMatches(state)
        assertEquals("Zed Rustacean", ranked.first().person.name)
        assertTrue(ranked[0].score > ranked[1].score)
        assertEquals("Offers rust, compilers · Seeking design · Directory", ranked[0].reason)
        val reply = turn("who should I meet for rust?").text
        assertTrue(reply, reply.startsWith("Top Quake matches in your network:\n1. Zed Rustacean (Oxide) · "))
    }

    @Test
    fun spotlightPreviews() {
        val people = listOf(PersonEntity("p", "", "Sara Mendes", "Designer", "Atelier", "", ""))
        val cases = mapOf(
            "remind me to pay rent" to SpotlightIntent("Create reminder · Today · in 1 hour", "pay rent", "Reminder"),
            "walked 4000 steps" to SpotlightIntent("Log 4000 steps (steps)", "Local fitness module", "Fitness"),
            "add goal read 12 books" to SpotlightIntent("Add goal · 12 books", "read 12 books", "Goal"),
            "note: call the bank" to SpotlightIntent("Save note to Vault", "call the bank", "Note"),
            "message Mendes" to SpotlightIntent("Draft message to Sara Mendes", "Prepares handoff — never sends without your tap", "Draft"),
            "who should I meet" to SpotlightIntent("Run Quake ranking", "Ranks local mutual fit against your profile", "Quake"),
            "search notes rent" to SpotlightIntent("Search local notes", "Excludes secret-locked notes automatically", "Search"),
            "my day" to SpotlightIntent("Today's quiet brief", "Reminders, routine goals, and active meetup", "Brief"),
            "tell me a joke" to SpotlightIntent("Ask MEU assistant", "Runs locally against your vault", ""),
        )
        cases.forEach { (text, intent) -> assertEquals(text, intent, MeuAssistantEngine.previewSpotlightIntent(text, people)) }
    }

    @Test
    fun remoteCloudChatAndLocalFallback() = runBlocking {
        repo.updateSettings(state.settings.copy(llmProvider = "meu_cloud", cloudUrl = cloud.url + "/"))
        val remote = MeuAssistantEngine.processMessage("tell me a joke", repo)
        assertEquals("MEU Cloud (stand-in) received your 4-word message.", remote.text)
        repo.updateSettings(state.settings.copy(cloudUrl = "https://127.0.0.1:1"))
        val local = MeuAssistantEngine.processMessage("tell me a joke", repo)
        assertTrue(local.text.endsWith("(Answered locally — configured remote engine was unreachable.)"))
        assertEquals(4, state.chatMessages.size)
    }

    @Test
    fun cloudHealthPing() = runBlocking {
        val ok = MeuAssistantEngine.pingCloudHealth(cloud.url)
        assertEquals(CloudPingResult(true, 200, "Reachable · ok. DB connected. Providers: meu_cloud."), ok)
        val down = MeuAssistantEngine.pingCloudHealth("https://127.0.0.1:1")
        assertFalse(down.ok)
        assertEquals(0, down.statusCode)
        assertEquals(CloudPingResult(false, 0, "No MEU Cloud URL saved."), MeuAssistantEngine.pingCloudHealth(" "))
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
