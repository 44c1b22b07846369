/*
 * Declares the persistence contract for the vault. loadSnapshot returns a whole MeuVaultState,
 * while every other method writes one change through an upsert, insert, delete, active-flag switch
 * or key-value setting.
 */
package com.milezo.app.data

interface MeuVaultStorage {
    fun loadSnapshot(): MeuVaultState
    fun saveProfile(profile: UserProfile)
    fun saveModule(module: MeuModule)
    fun saveModules(modules: List<MeuModule>)
    fun upsertNote(note: NoteEntity)
    fun deleteNote(id: String)
    fun upsertReminder(reminder: ReminderEntity)
    fun deleteReminder(id: String)
    fun upsertGoal(goal: GoalEntity)
    fun deleteGoal(id: String)
    fun insertFitnessLog(log: FitnessLogEntity)
    fun deleteFitnessLog(id: String)
    fun upsertCard(card: CardEntity)
    /**
     * MeuVaultState.activeCard reads the active flag on cards and falls back to the first card
     * when none is set.
     */
    fun setActiveCard(id: String)
    fun upsertEvent(event: EventEntity)
    fun setActiveEvent(id: String)
    fun deleteEvent(id: String)
    fun upsertPerson(person: PersonEntity)
    fun deletePerson(id: String)
    fun upsertPromptLayer(layer: PromptLayerEntity)
    fun deletePromptLayer(id: String)
    fun insertChatMessage(message: ChatMessageEntity)
    fun clearChatMessages()
    fun setSetting(key: String, value: String)
}
