/*
 * Holds one immutable snapshot of everything the app stores: profile, entity lists, modules, chat
 * messages and settings. Each field has a default, so a bare state needs no arguments. Derived
 * members pick the active event and card, order the enabled modules, and combine settings and
 * profile flags into session and home-readiness checks.
 */
package com.milezo.app.data

data class MeuVaultState(
    val profile: UserProfile = UserProfile(),
    val modules: List<MeuModule> = emptyList(),
    val notes: List<NoteEntity> = emptyList(),
    val reminders: List<ReminderEntity> = emptyList(),
    val goals: List<GoalEntity> = emptyList(),
    val fitnessLogs: List<FitnessLogEntity> = emptyList(),
    val cards: List<CardEntity> = emptyList(),
    val events: List<EventEntity> = emptyList(),
    val people: List<PersonEntity> = emptyList(),
    val promptLayers: List<PromptLayerEntity> = emptyList(),
    val chatMessages: List<ChatMessageEntity> = emptyList(),
    val settings: AppSettings = AppSettings(),
) {
    // Falls back to the first event when none is marked active.
    val activeEvent: EventEntity?
        get() = events.firstOrNull { it.active } ?: events.firstOrNull()

    // Falls back to the first card when none is marked active.
    val activeCard: CardEntity?
        get() = cards.firstOrNull { it.active } ?: cards.firstOrNull()

    val enabledModules: List<MeuModule>
        get() = modules.filter { it.enabled }.sortedBy { it.sortOrder }

    /**
     * A session counts as valid only if the authenticated flag is set and the token holds
     * non-whitespace text.
     */
    val hasValidSession: Boolean
        get() = settings.authenticated && settings.sessionToken.isNotBlank()

    fun isAuthenticatedHomeReady(): Boolean =
        hasValidSession && settings.onboardingDone && profile.hasCompleteProfile

    /**
     * Unlike isModuleEnabled, this also requires permissionGranted, and an unknown id gives false.
     */
    fun isModuleActiveWithPermission(moduleId: String): Boolean =
        modules.any { it.id == moduleId && it.enabled && it.permissionGranted }

    fun isModuleEnabled(moduleId: String): Boolean =
        modules.any { it.id == moduleId && it.enabled }
}
