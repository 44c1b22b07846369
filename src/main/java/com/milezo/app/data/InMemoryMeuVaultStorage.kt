/*
 * Implements MeuVaultStorage entirely in process memory, so nothing outlives this instance. Each
 * entity kind sits in a LinkedHashMap keyed by id, so saving an existing id replaces the entry but
 * keeps its original position. Writes change these collections directly. loadSnapshot builds a
 * fresh MeuVaultState by sorting each collection and turning the string settings map into
 * AppSettings with defaults.
 */
package com.milezo.app.data

import com.milezo.app.ui.theme.MeuThemeMode

/** Vault storage that keeps all data in memory. */
class InMemoryMeuVaultStorage : MeuVaultStorage {
    /**
     * Holds a default UserProfile until saveProfile replaces it.
     */
    private var profile = UserProfile()
    private val modules = LinkedHashMap<String, MeuModule>()
    private val notes = LinkedHashMap<String, NoteEntity>()
    private val reminders = LinkedHashMap<String, ReminderEntity>()
    private val goals = LinkedHashMap<String, GoalEntity>()
    private val fitnessLogs = LinkedHashMap<String, FitnessLogEntity>()
    private val cards = LinkedHashMap<String, CardEntity>()
    private val events = LinkedHashMap<String, EventEntity>()
    private val people = LinkedHashMap<String, PersonEntity>()
    private val promptLayers = LinkedHashMap<String, PromptLayerEntity>()
    private val chatMessages = mutableListOf<ChatMessageEntity>()
    /**
     * Raw string settings written by setSetting, decoded only in loadSnapshot.
     */
    private val settingsMap = LinkedHashMap<String, String>()

    /**
     * Returns sorted copies on every call. Reminders sort incomplete (false) before completed,
     * then by earliest due time. Events put active ones first, and the stable sort keeps insertion
     * order among ties. Cards keep insertion order. Boolean settings are true only when the stored
     * string is exactly "true", and missing keys fall back to defaults.
     */
    override fun loadSnapshot(): MeuVaultState {
        return MeuVaultState(
            profile = profile,
            modules = modules.values.sortedBy { it.sortOrder },
            notes = notes.values.sortedByDescending { it.updatedAtMs },
            reminders = reminders.values.sortedWith(compareBy({ it.completed }, { it.dueEpochMs })),
            goals = goals.values.sortedByDescending { it.updatedAtMs },
            fitnessLogs = fitnessLogs.values.sortedByDescending { it.createdAtMs },
            cards = cards.values.toList(),
            events = events.values.sortedByDescending { it.active },
            people = people.values.sortedBy { it.name },
            promptLayers = promptLayers.values.sortedBy { it.sortOrder },
            chatMessages = chatMessages.sortedBy { it.createdAtMs },
            settings = AppSettings(
                theme = MeuThemeMode.fromWire(settingsMap["theme"]),
                onboardingDone = settingsMap["onboarding_done"] == "true",
                cloudUrl = settingsMap["cloud_url"] ?: DEFAULT_MEU_CLOUD_URL,
                llmProvider = settingsMap["llm_provider"] ?: "local",
                llmApiKey = settingsMap["llm_api_key"] ?: "",
                llmModel = settingsMap["llm_model"] ?: "",
                slackWorkspace = settingsMap["slack_workspace"] ?: "",
                telegramBotHandle = settingsMap["telegram_bot_handle"] ?: "",
                sessionToken = settingsMap["session_token"] ?: "",
                authenticated = settingsMap["authenticated"] == "true",
                lastCredentialId = settingsMap["last_credential_id"] ?: "",
            ),
        )
    }

    override fun saveProfile(profile: UserProfile) {
        this.profile = profile
    }

    override fun saveModule(module: MeuModule) {
        modules[module.id] = module
    }

    /**
     * Merges by id: modules missing from the list stay stored.
     */
    override fun saveModules(modules: List<MeuModule>) {
        modules.forEach { this.modules[it.id] = it }
    }

    override fun upsertNote(note: NoteEntity) {
        notes[note.id] = note
    }

    override fun deleteNote(id: String) {
        notes.remove(id)
    }

    override fun upsertReminder(reminder: ReminderEntity) {
        reminders[reminder.id] = reminder
    }

    override fun deleteReminder(id: String) {
        reminders.remove(id)
    }

    override fun upsertGoal(goal: GoalEntity) {
        goals[goal.id] = goal
    }

    override fun deleteGoal(id: String) {
        goals.remove(id)
    }

    /**
     * Despite the name, a log with an existing id is replaced.
     */
    override fun insertFitnessLog(log: FitnessLogEntity) {
        fitnessLogs[log.id] = log
    }

    override fun deleteFitnessLog(id: String) {
        fitnessLogs.remove(id)
    }

    override fun upsertCard(card: CardEntity) {
        cards[card.id] = card
    }

    /**
     * Rewrites every card so that only the one keyed by id is active. If id matches no card, all
     * cards end up inactive. The !! holds because each key comes from the map itself.
     */
    override fun setActiveCard(id: String) {
        cards.keys.toList().forEach { key ->
            cards[key] = cards[key]!!.copy(active = key == id)
        }
    }

    override fun upsertEvent(event: EventEntity) {
        events[event.id] = event
    }

    /**
     * Same rule as setActiveCard, applied to events.
     */
    override fun setActiveEvent(id: String) {
        events.keys.toList().forEach { key ->
            events[key] = events[key]!!.copy(active = key == id)
        }
    }

    override fun deleteEvent(id: String) {
        events.remove(id)
    }

    override fun upsertPerson(person: PersonEntity) {
        people[person.id] = person
    }

    override fun deletePerson(id: String) {
        people.remove(id)
    }

    override fun upsertPromptLayer(layer: PromptLayerEntity) {
        promptLayers[layer.id] = layer
    }

    override fun deletePromptLayer(id: String) {
        promptLayers.remove(id)
    }

    /**
     * Removing any message with the same id first makes this an upsert that moves the message to
     * the end of the list.
     */
    override fun insertChatMessage(message: ChatMessageEntity) {
        chatMessages.removeAll { it.id == message.id }
        chatMessages += message
    }

    override fun clearChatMessages() {
        chatMessages.clear()
    }

    /**
     * Only the keys read in loadSnapshot, such as "theme" or "authenticated", reach AppSettings.
     * Other keys are stored but never surfaced.
     */
    override fun setSetting(key: String, value: String) {
        settingsMap[key] = value
    }
}
