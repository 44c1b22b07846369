package com.milezo.app.data

import androidx.test.core.app.ApplicationProvider
import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.ui.theme.MeuThemeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeuRepositoryTest {
    private val scheduled = mutableListOf<ReminderEntity>()
    private lateinit var db: MeuDatabase
    private lateinit var repo: MeuRepository
    private val state get() = repo.state.value

    /** What a fresh start of the app would read from SQLite. */
    private fun reloaded() = MeuDatabase(ApplicationProvider.getApplicationContext()).use { it.loadSnapshot() }

    @Before
    fun setUp() {
        db = MeuDatabase(ApplicationProvider.getApplicationContext())
        repo = MeuRepository(db) { scheduled += it; AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER }
    }

    @After
    fun tearDown() = db.close()

    private fun onboard(sample: Boolean = false) = repo.completeOnboarding(
        UserProfile(name = "Ana Silva", role = "Designer", company = "Atelier Sol", handle = "@ana.s", lookingFor = "runners", offering = "design"),
        setOf("notes", "reminders", "goals"), loadSampleEvent = sample,
    )

    @Test
    fun onboardingCompletionSeedsTheVault() {
        assertFalse(state.profile.verified)
        onboard(sample = true)
        val s = reloaded()
        assertTrue(s.settings.onboardingDone && s.profile.verified)
        assertEquals("ana.s", s.profile.handle)
        assertEquals(listOf("card_event", "card_personal", "card_work"), s.cards.map { it.id })
        assertEquals("card_work", s.activeCard?.id)
        assertEquals(5, s.promptLayers.size)
        assertTrue(s.chatMessages.single().text.startsWith("Welcome home, Ana."))
        assertEquals("Evening Courtyard Meetup", s.activeEvent?.name)
        assertEquals(4, s.people.size)
        assertEquals(listOf("reminders", "notes", "goals"), s.enabledModules.map { it.id })
    }

    @Test
    fun notesAddEditDeleteAndSecretFlag() {
        val plain = repo.addNote("", "Buy film\nand batteries")
        assertEquals("Buy film", plain.title)
        assertFalse(plain.secretWarning)
        val leaked = repo.addNote("Server", "api_key: 12345abcdef")
        assertTrue(reloaded().notes.first { it.id == leaked.id }.secretWarning)
        assertFalse(repo.addNote("Vault", "password: hunter2", isSecret = true).secretWarning)
        val edited = repo.updateNote(plain.copy(body = "token sk-abcdefghijklmnopqrstuv"))
        assertTrue(edited.secretWarning)
        repo.toggleNoteSecret(plain.id)
        state.notes.first { it.id == plain.id }.let { assertTrue(it.isSecret); assertFalse(it.secretWarning) }
        repo.deleteNote(plain.id)
        assertTrue(reloaded().notes.none { it.id == plain.id })
    }

    @Test
    fun remindersAddScheduleCompleteDelete() {
        val (late, outcome) = repo.addReminder("Stretch", "", System.currentTimeMillis() + 90_000_000)
        val (soon, _) = repo.addReminder("Call Sara", "Today · 13:40", System.currentTimeMillis() + 60_000)
        assertEquals(AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER, outcome)
        assertEquals(listOf(late, soon), scheduled)
        assertEquals("Today", late.dueLabel)
        assertEquals(listOf(soon.id, late.id), reloaded().reminders.map { it.id })
        repo.toggleReminderCompleted(soon.id)
        assertEquals(listOf(late.id, soon.id), reloaded().reminders.map { it.id })
        assertTrue(state.reminders.last().completed)
        repo.deleteReminder(late.id)
        assertEquals(listOf(soon.id), reloaded().reminders.map { it.id })
    }

    @Test
    fun goalProgressAndStreak() {
        val goal = repo.addGoal("Read", "", 0.0, "")
        assertEquals(1.0, goal.targetValue, 0.0)
        assertEquals("Personal" to "units", goal.category to goal.unit)
        repo.adjustGoalProgress(goal.id, 2.0)
        repo.adjustGoalProgress(goal.id, 1.0)
        reloaded().goals.single().let { assertEquals(3.0, it.currentValue, 0.0); assertEquals(2, it.streakDays) }
        repo.adjustGoalProgress(goal.id, -5.0)
        state.goals.single().let { assertEquals(0.0, it.currentValue, 0.0); assertEquals(2, it.streakDays) }
        repo.deleteGoal(goal.id)
        assertTrue(reloaded().goals.isEmpty())
    }

    @Test
    fun fitnessLogAddAndDelete() {
        val log = repo.addFitnessLog(" Steps ", -3.0, "steps")
        reloaded().fitnessLogs.single().let {
            assertEquals("steps", it.metric)
            assertEquals(0.0, it.value, 0.0)
            assertEquals(MeuRepository.todayIso(), it.dateIso)
        }
        repo.deleteFitnessLog(log.id)
        assertTrue(reloaded().fitnessLogs.isEmpty())
    }

    @Test
    fun cardsSelectAndSave() {
        onboard()
        repo.selectActiveCard("card_event")
        repo.saveCard(state.cards.first { it.id == "card_event" }.copy(role = "Speaker"))
        reloaded().activeCard!!.let { assertEquals("card_event", it.id); assertEquals("Speaker", it.role) }
        assertEquals(1, reloaded().cards.count { it.active })
    }

    @Test
    fun importCardUriVcardAndBlockedPairingLink() {
        val card = CardEntity("x", "Work", "Lu Chen", "Engineer", "Juno", "lu", "lu@juno.example", "tea", "sync")
        val imported = repo.importCardUri(CardCodec.encodeCardUri(card)) as CardImportResult.Imported
        imported.person.let {
            assertEquals("Lu Chen" to "Juno", it.name to it.company)
            assertTrue(it.verified && it.connected)
            assertEquals("Email: lu@juno.example", it.privateNotes)
            assertEquals("Card scan", it.zone)
        }
        val vcard = repo.importCardUri("BEGIN:VCARD\nFN:Mo Ali\nTITLE:Chef\nEND:VCARD") as CardImportResult.Imported
        assertFalse(vcard.person.verified)
        assertTrue(repo.importCardUri(CardCodec.buildLinkedDevicePairingUri()) is CardImportResult.HijackBlocked)
        assertTrue(repo.importCardUri("hello") is CardImportResult.Failed)
        assertEquals(listOf("Lu Chen", "Mo Ali"), reloaded().people.map { it.name })
    }

    @Test
    fun peopleLifecycle() {
        val p = repo.addPerson("Rui", "Chef", "Tasca", lookingFor = "wine")
        assertEquals("Directory" to "Direct contact", p.zone to p.metAt)
        repo.updatePerson(p.copy(privateNotes = "likes jazz"))
        repo.blockPerson(p.id)
        state.people.single().let { assertTrue(it.blocked); assertFalse(it.connected); assertEquals("likes jazz", it.privateNotes) }
        repo.unblockPerson(p.id)
        assertFalse(state.people.single().let { it.blocked || it.connected })
        repo.connectPerson(p.id)
        val signed = repo.signNdaForPerson(p.id)!!
        assertTrue(Regex("MEU-[0-9A-F]{4}-[0-9A-F]{4}").matches(signed.ndaId))
        reloaded().people.single().let { assertTrue(it.ndaSigned && it.connected); assertEquals(signed.ndaTime, it.ndaTime) }
        assertNull(repo.signNdaForPerson("nobody"))
        repo.deletePerson(p.id)
        assertTrue(reloaded().people.isEmpty())
    }

    @Test
    fun modulesToggleMovePermission() {
        onboard()
        assertFalse(state.isModuleActiveWithPermission("fitness"))
        repo.toggleModule("fitness", true)
        assertTrue(reloaded().isModuleActiveWithPermission("fitness"))
        repo.setModulePermission("fitness", false)
        assertFalse(reloaded().isModuleEnabled("fitness"))
        repo.moveModule("fitness", -10)
        val order = reloaded().modules
        assertEquals("fitness", order.first().id)
        assertEquals((0..5).toList(), order.map { it.sortOrder })
    }

    @Test
    fun settingsAndThemeSaved() {
        assertEquals(DEFAULT_MEU_CLOUD_URL, state.settings.cloudUrl)
        repo.setTheme(MeuThemeMode.FOREST)
        repo.updateSettings(state.settings.copy(cloudUrl = " https://127.0.0.1:9 ", llmProvider = "meu_cloud", telegramBotHandle = "meubot"))
        reloaded().settings.let {
            assertEquals(MeuThemeMode.FOREST, it.theme)
            assertEquals("https://127.0.0.1:9", it.cloudUrl)
            assertEquals("meu_cloud" to "meubot", it.llmProvider to it.telegramBotHandle)
        }
    }

    @Test
    fun chatAppendAndClear() {
        repo.appendChatMessage(true, "hi")
        Thread.sleep(2)
        repo.appendChatMessage(false, "hello", actionHint = "OPEN_VAULT")
        assertEquals(listOf(true to "hi", false to "hello"), reloaded().chatMessages.map { it.isUser to it.text })
        assertEquals("OPEN_VAULT", state.chatMessages.last().actionHint)
        repo.clearChat()
        assertTrue(reloaded().chatMessages.isEmpty())
    }

    @Test
    fun exportLeavesOutSecretsBlockedPeopleAndPrivateNotes() {
        repo.addNote("Diary", "plain words")
        repo.addNote("Pin", "my bank pin", isSecret = true)
        repo.addPerson("Open Person", "Dev", "Co", privateNotes = "owes me lunch")
        repo.blockPerson(repo.addPerson("Hidden Person", "Dev", "Co").id)
        val json = repo.exportVaultJson()
        assertTrue(json.contains("plain words") && json.contains("Open Person"))
        assertTrue(json.contains("\"secret_notes_omitted\":1"))
        listOf("bank pin", "Hidden Person", "owes me lunch").forEach { assertFalse(it, json.contains(it)) }
        assertTrue(MeuPasskeyCrypto.parseJsonObject(json) != null)
    }
}
