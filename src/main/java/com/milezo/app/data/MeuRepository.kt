/*
 * Keeps one user's local vault in memory and on disk. Every change is written to MeuVaultStorage
 * first, then refresh reloads a full snapshot into a StateFlow that screens observe. Onboarding
 * and the two sign-in paths save a profile and then write modules, three persona cards, default
 * prompt layers and a welcome chat message before setting onboarding_done. Later edits to notes,
 * reminders, goals, fitness logs, events, people, layers, chat and settings follow the same cycle:
 * look up the entity in the current snapshot, write a copied version, and refresh. The companion
 * object supplies the default module catalog, default prompt layers, date strings and the random
 * ids used everywhere.
 */
package com.milezo.app.data

import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.adapters.AndroidScannerContext
import com.milezo.app.adapters.QrScanOutcome
import com.milezo.app.adapters.QrScannerGuard
import com.milezo.app.core.MeuCoreBridge
import com.milezo.app.core.MeuJson
import com.milezo.app.ui.theme.MeuThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Wraps a single storage instance. onScheduleReminder is called only by addReminder, after the
 * reminder is stored. Its default returns null, so callers get no alarm outcome unless a scheduler
 * is passed in.
 */
class MeuRepository(
    private val storage: MeuVaultStorage,
    val coreBridge: MeuCoreBridge = MeuCoreBridge(),
    private val onScheduleReminder: (ReminderEntity) -> AlarmScheduleOutcome? = { null },
) {
    // Loaded from storage at construction. Lookups below search this snapshot, not storage, so a
    // write that is not followed by refresh is invisible to the next lookup.
    private val _state = MutableStateFlow(storage.loadSnapshot())
    val state: StateFlow<MeuVaultState> = _state.asStateFlow()

    // Replaces the whole snapshot rather than patching it. Each mutating method ends here, so
    // observers see all of that method's writes together.
    fun refresh() {
        _state.value = storage.loadSnapshot()
    }

    // Steps run in order: profile, modules, cards, prompt layers, optional sample data, welcome
    // message, and onboarding_done last. If any write throws part-way, the flag stays unset.
    fun completeOnboarding(
        profile: UserProfile,
        enabledModuleIds: Set<String>,
        loadSampleEvent: Boolean,
        voiceStyle: String = "warm",
    ) {
        // A handle like " @ann " becomes "ann". When the handle is blank, the name is slugged
        // instead: "Ann Lee" becomes "ann.lee", "José" becomes "jos", and a name with no usable
        // characters becomes "member".
        val normalizedHandle = profile.handle.trim().removePrefix("@").ifBlank {
            profile.name.trim().lowercase().replace(Regex("[^a-z0-9]+"), ".").trim('.').ifBlank { "member" }
        }
        // Every text field is trimmed, and verified is forced to true whatever the caller passed.
        val safeProfile = profile.copy(
            name = profile.name.trim(),
            role = profile.role.trim(),
            company = profile.company.trim(),
            handle = normalizedHandle,
            lookingFor = profile.lookingFor.trim(),
            offering = profile.offering.trim(),
            verified = true,
        )
        storage.saveProfile(safeProfile)
        // A catalog module is enabled only if its id was chosen. Fitness alone ties its permission
        // to that choice; every other module is granted. For example, {notes, fitness} turns those
        // two on and leaves the other four off but granted.
        defaultModulesCatalog().map { module ->
            val on = module.id in enabledModuleIds
            module.copy(enabled = on, permissionGranted = if (module.id == "fitness") on else true)
        }.also { modules -> storage.saveModules(modules) }

        storage.upsertCard(
            CardEntity(
                id = "card_work",
                persona = "Work",
                fullName = safeProfile.name,
                role = safeProfile.role,
                company = safeProfile.company,
                handle = safeProfile.handle,
                email = if (safeProfile.company.isNotBlank()) "${safeProfile.firstName.lowercase().replace(Regex("[^a-z0-9]"), "")}@${safeProfile.company.lowercase().replace(Regex("[^a-z0-9]"), "")}.com" else "",
                lookingFor = safeProfile.lookingFor,
                offering = safeProfile.offering,
                active = true,
            )
        )
        // The event and personal cards start inactive, so the work card is the active persona
        // after onboarding.
        storage.upsertCard(
            CardEntity(
                id = "card_event",
                persona = "Event",
                fullName = safeProfile.name,
                role = safeProfile.role,
                company = safeProfile.company,
                handle = safeProfile.handle,
                email = "",
                lookingFor = safeProfile.lookingFor,
                offering = safeProfile.offering,
                active = false,
            )
        )
        // The personal card leaves company and lookingFor empty and falls back to a fixed role
        // text when the profile role is blank.
        storage.upsertCard(
            CardEntity(
                id = "card_personal",
                persona = "Personal",
                fullName = safeProfile.name,
                role = safeProfile.role.ifBlank { "MEU Member" },
                company = "",
                handle = safeProfile.handle,
                email = "",
                lookingFor = "",
                offering = safeProfile.offering,
                active = false,
            )
        )

        // The default layers carry fixed ids, so the later sign-in paths can rewrite selected
        // layers by id.
        defaultPromptLayers(safeProfile, voiceStyle).forEach { storage.upsertPromptLayer(it) }

        // The welcome text below checks the same flag, so it mentions the sample day only when one
        // was seeded.
        if (loadSampleEvent) {
            seedSampleDayAndMeetup(safeProfile)
        }

        storage.insertChatMessage(
            ChatMessageEntity(
                id = newId("msg"),
                isUser = false,
                text = buildString {
                    append("Welcome home, ")
                    append(safeProfile.firstName)
                    append(". Everything here is yours — stored privately on this phone.")
                    if (loadSampleEvent) append(" Your sample day is ready: morning routine, coffee with Sara, and tonight's Evening Courtyard Meetup for Quake.")
                    append(" Tap search anytime or ask me to add a reminder, save a note, log a walk, or find who to meet.")
                },
                createdAtMs = System.currentTimeMillis(),
            )
        )
        // Set only after everything above is stored; refresh then publishes the finished vault in
        // one step.
        storage.setSetting("onboarding_done", "true")
        refresh()
    }

    // Seeds a checked-in, active sample event, four people linked to it by eventId, two notes, two
    // reminders and two goals. The event id is fixed, so seeding twice writes to the same event
    // id. The notes, reminders and goals get fresh ids each time.
    private fun seedSampleDayAndMeetup(profile: UserProfile) {
        storage.upsertEvent(
            EventEntity(
                id = "evt_courtyard_meetup",
                name = "Evening Courtyard Meetup",
                venue = "Botanical Courtyard · Lisbon",
                dateLabel = todayDateLabel(),
                checkedIn = true,
                active = true,
            )
        )
        // The user's first looking-for tag becomes what the sample people offer, and the user's
        // first offering tag becomes what they seek, so both sides appear to match. An empty tag
        // list falls back to the fixed phrase.
        val lookingForTag = profile.lookingForTags.firstOrNull() ?: "morning run club"
        val offeringTag = profile.offeringTags.firstOrNull() ?: "product craft"
        val seedPeople = listOf(
            PersonEntity(
                id = "person_sara",
                eventId = "evt_courtyard_meetup",
                name = "Sara Mendes",
                role = "Product Designer",
                company = "Atelier Sol",
                zone = "Cedar Table · Courtyard",
                metAt = "Coffee & Evening Courtyard Meetup",
                verified = true,
                lookingFor = "$offeringTag, thoughtful mobile craft, running buddies",
                offering = "$lookingForTag, design feedback, neighborhood coffee spots, warm intros",
                privateNotes = "",
                connected = true,
            ),
            PersonEntity(
                id = "person_amara",
                eventId = "evt_courtyard_meetup",
                name = "Amara Osei",
                role = "Community Builder",
                company = "Canopy Collective",
                zone = "Olive Arch · Courtyard",
                metAt = "Evening Courtyard Meetup",
                verified = true,
                lookingFor = "local-first tools, $offeringTag, independent builders",
                offering = "$lookingForTag, community intros, quiet workspaces, partnerships",
                privateNotes = "",
                connected = false,
            ),
            PersonEntity(
                id = "person_lucas",
                eventId = "evt_courtyard_meetup",
                name = "Lucas Ferreira",
                role = "Systems Engineer",
                company = "Juno Labs",
                zone = "Espresso Bar · Terrace",
                metAt = "Evening Courtyard Meetup",
                verified = true,
                lookingFor = "product thinking, $offeringTag, weekend trail runs",
                offering = "offline sync, mobile engineering, $lookingForTag, vinyl recs",
                privateNotes = "",
                connected = false,
            ),
            PersonEntity(
                id = "person_mei",
                eventId = "evt_courtyard_meetup",
                name = "Mei Tanaka",
                role = "Writer & Photographer",
                company = "Field Notes",
                zone = "Garden Steps",
                metAt = "Evening Courtyard Meetup",
                verified = false,
                lookingFor = "curious makers, film photography, slow tech",
                offering = "storytelling, editorial craft, quiet cafés",
                privateNotes = "",
                connected = false,
            ),
        )
        // The people carry fixed ids, so seeding again writes to the same person ids instead of
        // adding new ones.
        seedPeople.forEach { storage.upsertPerson(it) }

        // The two notes differ in updatedAtMs by 60 seconds, so the first note is always the newer
        // one.
        storage.upsertNote(
            NoteEntity(
                id = newId("note"),
                title = "Morning routine & coffee with Sara",
                body = "Easy 5 km morning run along the water before opening messages. Catch up with Sara at 13:40 and share sketches.",
                kind = "daily",
                tags = "routine, morning, coffee",
                isSecret = false,
                secretWarning = false,
                updatedAtMs = System.currentTimeMillis(),
            )
        )
        storage.upsertNote(
            NoteEntity(
                id = newId("note"),
                title = "Evening courtyard notes",
                body = "Keep introductions human and unhurried — share ${profile.offering.ifBlank { "what I am building" }} and listen for ${profile.lookingFor.ifBlank { "people who share my rhythm" }}.",
                kind = "quick",
                tags = "courtyard, connections",
                isSecret = false,
                secretWarning = false,
                updatedAtMs = System.currentTimeMillis() - 60_000L,
            )
        )
        // Due times are two and five hours from now. The dueLabel strings are fixed text, not
        // computed from dueEpochMs. These reminders are stored directly and never passed to
        // onScheduleReminder.
        storage.upsertReminder(
            ReminderEntity(
                id = newId("rem"),
                title = "Coffee with Sara at the Roastery",
                dueLabel = "Today · 13:40",
                dueEpochMs = System.currentTimeMillis() + 2 * 60 * 60 * 1000L,
                completed = false,
                createdAtMs = System.currentTimeMillis(),
            )
        )
        storage.upsertReminder(
            ReminderEntity(
                id = newId("rem"),
                title = "Evening courtyard meetup — flip card ready",
                dueLabel = "Today · 18:30",
                dueEpochMs = System.currentTimeMillis() + 5 * 60 * 60 * 1000L,
                completed = false,
                createdAtMs = System.currentTimeMillis() + 1000L,
            )
        )
        // Progress starts part-way (3 of 5 runs, and 2 of 5 chats below) with matching streak
        // counts, so the goals screen shows partial progress immediately.
        storage.upsertGoal(
            GoalEntity(
                id = newId("goal"),
                title = "Morning run or brisk walk",
                category = "Routine",
                currentValue = 3.0,
                targetValue = 5.0,
                unit = "runs",
                streakDays = 3,
                updatedAtMs = System.currentTimeMillis(),
            )
        )
        storage.upsertGoal(
            GoalEntity(
                id = newId("goal"),
                title = "Unhurried conversations this week",
                category = "Connections",
                currentValue = 2.0,
                targetValue = 5.0,
                unit = "chats",
                streakDays = 2,
                updatedAtMs = System.currentTimeMillis() - 30_000L,
            )
        )
    }

    // Saves the profile exactly as given, with no trimming and no verified override. Its fields
    // are mirrored onto the work card only when one exists in the current snapshot; the work
    // card's email and the event and personal cards stay as they are.
    fun updateProfile(profile: UserProfile) {
        storage.saveProfile(profile)
        val workCard = _state.value.cards.find { it.id == "card_work" }
        if (workCard != null) {
            storage.upsertCard(
                workCard.copy(
                    fullName = profile.name,
                    role = profile.role,
                    company = profile.company,
                    handle = profile.handle,
                    lookingFor = profile.lookingFor,
                    offering = profile.offering,
                )
            )
        }
        refresh()
    }

    /** Persists a passkey session and merges the returned server profile into the local vault. */
    fun saveAuthenticatedSession(auth: PasskeyAuthResult) {
        // Both values are trimmed. A blank credential id leaves any previously remembered
        // last_credential_id untouched.
        storage.setSetting("session_token", auth.sessionToken.trim())
        storage.setSetting("authenticated", "true")
        if (auth.credentialId.isNotBlank()) {
            storage.setSetting("last_credential_id", auth.credentialId.trim())
        }

        val current = _state.value.profile
        val server = auth.profile
        // For most text fields, a non-blank server value wins and a blank one keeps the local
        // value; server role "" with local "Designer" keeps "Designer". verified always comes from
        // the server. accountId and credentialId prefer the auth result, then the server profile;
        // they never fall back to local.
        val localProfile = if (server != null) {
            current.copy(
                name = server.fullName.ifBlank { current.name },
                role = server.role.ifBlank { current.role },
                company = server.company.ifBlank { current.company },
                handle = server.handle.ifBlank { current.handle },
                city = server.city.ifBlank { current.city },
                bio = server.bio.ifBlank { current.bio },
                lookingFor = server.lookingFor.ifBlank { current.lookingFor },
                offering = server.offering.ifBlank { current.offering },
                verified = server.verified,
                accountId = auth.accountId.ifBlank { server.accountId },
                credentialId = auth.credentialId.ifBlank { server.credentialId },
                passkeyFingerprint = auth.passkeyFingerprint.ifBlank { current.passkeyFingerprint },
                profileHash = server.profileHash.ifBlank { current.profileHash },
            )
        } else {
            // Without a server profile, only the three identity fields change, and they are copied
            // as given even when blank.
            current.copy(
                accountId = auth.accountId,
                credentialId = auth.credentialId,
                passkeyFingerprint = auth.passkeyFingerprint,
            )
        }
        storage.saveProfile(localProfile)

        // Workspace setup runs only when the server reports a complete profile and the merged
        // local profile also passes hasCompleteProfile. Otherwise the session is saved and
        // onboarding_done is not touched.
        if (auth.profileComplete && localProfile.hasCompleteProfile) {
            // An empty or missing server module list becomes null, which lets the initializer keep
            // existing modules or fall back to its default set.
            val moduleIds = server?.modules?.takeIf { it.isNotEmpty() }?.toSet()
            val voiceStyle = server?.voiceStyle?.ifBlank { null } ?: "warm"
            // refresh has not run yet, so the initializer inspects the snapshot from before this
            // save. The merged profile is passed in directly, so card and layer text still use the
            // new values.
            ensureAuthenticatedWorkspaceInitialized(
                profile = localProfile,
                enabledModuleIds = moduleIds,
                voiceStyle = voiceStyle,
            )
            storage.setSetting("onboarding_done", "true")
        }
        refresh()
    }

    /** Merges a verified server profile into the local vault and keeps the cards in sync. */
    fun saveVerifiedProfile(
        syncResult: ProfileSyncResult,
        enabledModuleIds: Set<String>? = null,
        voiceStyle: String = "warm",
        company: String = _state.value.profile.company,
        completeOnboardingFlow: Boolean = false,
    ) {
        // The default for company is read from the state when the call is made. Passing nothing
        // therefore keeps the current local company.
        val snapshot = _state.value
        val current = snapshot.profile
        val s = syncResult.profile
        // Unlike saveAuthenticatedSession, server text fields replace local ones even when blank.
        // Only company and the two ids fall back, and the local passkey fingerprint is always
        // kept. Company " " with server company "Acme" gives "Acme".
        val merged = current.copy(
            name = s.fullName.trim(),
            role = s.role.trim(),
            company = company.trim().ifBlank { s.company.trim() },
            handle = MeuPasskeyCrypto.normalizeHandle(s.handle),
            city = s.city.trim(),
            bio = s.bio.trim(),
            lookingFor = s.lookingFor.trim(),
            offering = s.offering.trim(),
            verified = syncResult.verified,
            accountId = s.accountId.ifBlank { current.accountId },
            credentialId = s.credentialId.ifBlank { current.credentialId },
            passkeyFingerprint = current.passkeyFingerprint,
            profileHash = syncResult.profileHash,
        )
        storage.saveProfile(merged)
        // Cards are synced against the snapshot cards, which storage writes in this method have
        // not changed.
        syncCardsFromProfile(merged, snapshot.cards)
        if (completeOnboardingFlow) {
            // An explicit module set wins; otherwise the server list is used, or null when that
            // list is empty too.
            val moduleIds = enabledModuleIds ?: s.modules.takeIf { it.isNotEmpty() }?.toSet()
            // The default "warm" always wins. Only a blank voiceStyle defers to the server's
            // voice, with "warm" as the last fallback.
            val voice = voiceStyle.ifBlank { s.voiceStyle.ifBlank { "warm" } }
            ensureAuthenticatedWorkspaceInitialized(merged, moduleIds, voice)
            storage.setSetting("onboarding_done", "true")
        } else if (enabledModuleIds != null) {
            // Outside the onboarding flow, modules are rewritten only when a set is passed. Null
            // leaves the saved modules unchanged.
            defaultModulesCatalog().map { module ->
                val on = module.id in enabledModuleIds
                module.copy(enabled = on, permissionGranted = if (module.id == "fitness") on else true)
            }.also { storage.saveModules(it) }
        }
        refresh()
    }

    // Remembers a credential id for the next sign-in, preferring the profile's id over the one
    // already in settings. It then clears the session token and both flags. The profile and all
    // vault content remain in storage.
    fun signOut() {
        val lastCredential = _state.value.profile.credentialId
            .ifBlank { _state.value.settings.lastCredentialId }
        if (lastCredential.isNotBlank()) {
            storage.setSetting("last_credential_id", lastCredential)
        }
        storage.setSetting("session_token", "")
        storage.setSetting("authenticated", "false")
        storage.setSetting("onboarding_done", "false")
        refresh()
    }

    // Brings an authenticated vault to a usable state without discarding existing data. Modules
    // are reset only when none exist or an explicit set is given. All five layers are seeded only
    // when none exist. The welcome message is added only when the chat is empty.
    private fun ensureAuthenticatedWorkspaceInitialized(
        profile: UserProfile,
        enabledModuleIds: Set<String>?,
        voiceStyle: String,
    ) {
        val current = _state.value
        if (current.modules.isEmpty() || enabledModuleIds != null) {
            // The fallback set enables every catalog module except fitness.
            val enabled = enabledModuleIds ?: setOf("assistant_brief", "events_quake", "reminders", "notes", "goals")
            defaultModulesCatalog().map { module ->
                module.copy(enabled = module.id in enabled, permissionGranted = if (module.id == "fitness") module.id in enabled else true)
            }.also { storage.saveModules(it) }
        }
        // Cards are always synced, so the card names and roles follow the profile on every
        // sign-in.
        syncCardsFromProfile(profile, current.cards)
        if (current.promptLayers.isEmpty()) {
            defaultPromptLayers(profile, voiceStyle).forEach { storage.upsertPromptLayer(it) }
        } else {
            // When layers already exist, only the voice and networking layers are rewritten from
            // the profile and voice style. The other default layers and any user-added layers are
            // left as they are.
            defaultPromptLayers(profile, voiceStyle)
                .filter { it.id == "layer_voice" || it.id == "layer_networking" }
                .forEach { storage.upsertPromptLayer(it) }
        }
        if (current.chatMessages.isEmpty()) {
            // The hash suffix is added to the welcome text only when the preview is non-blank.
            val shortHash = MeuPasskeyCrypto.shortHashPreview(profile.profileHash)
            storage.insertChatMessage(
                ChatMessageEntity(
                    id = newId("msg"),
                    isUser = false,
                    text = buildString {
                        append("Welcome home, ")
                        append(profile.firstName)
                        append(". Your phone hardware passkey is active")
                        if (shortHash.isNotBlank()) append(" (profile SHA-256 · $shortHash)")
                        append(". Everything in this vault stays privately on your device — ask me to add a reminder, save a note, track a goal, or prepare an intro.")
                    },
                    createdAtMs = System.currentTimeMillis(),
                )
            )
        }
    }

    // Each card is built new only when missing, then overlaid with profile fields through copy.
    // The email is set only when the work card is created, so an existing card keeps its email.
    private fun syncCardsFromProfile(profile: UserProfile, existingCards: List<CardEntity>) {
        val workEmail = if (profile.company.isNotBlank()) {
            "${profile.firstName.lowercase().replace(Regex("[^a-z0-9]"), "")}@${profile.company.lowercase().replace(Regex("[^a-z0-9]"), "")}.com"
        } else {
            ""
        }
        val existingWork = existingCards.find { it.id == "card_work" }
        // A new work card becomes active only when no card is active, which keeps an existing
        // persona choice. A blank profile company keeps the company already on the card instead of
        // clearing it.
        storage.upsertCard(
            (existingWork ?: CardEntity(
                id = "card_work",
                persona = "Work",
                fullName = profile.name,
                role = profile.role,
                company = profile.company,
                handle = profile.handle,
                email = workEmail,
                lookingFor = profile.lookingFor,
                offering = profile.offering,
                active = existingCards.none { it.active },
            )).copy(
                fullName = profile.name,
                role = profile.role,
                company = profile.company.ifBlank { existingWork?.company.orEmpty() },
                handle = profile.handle,
                lookingFor = profile.lookingFor,
                offering = profile.offering,
            )
        )
        // Same merge as the work card, except the email stays empty and a newly created event card
        // is never active.
        val existingEvent = existingCards.find { it.id == "card_event" }
        storage.upsertCard(
            (existingEvent ?: CardEntity(
                id = "card_event",
                persona = "Event",
                fullName = profile.name,
                role = profile.role,
                company = profile.company,
                handle = profile.handle,
                email = "",
                lookingFor = profile.lookingFor,
                offering = profile.offering,
                active = false,
            )).copy(
                fullName = profile.name,
                role = profile.role,
                company = profile.company.ifBlank { existingEvent?.company.orEmpty() },
                handle = profile.handle,
                lookingFor = profile.lookingFor,
                offering = profile.offering,
            )
        )
        // The personal card is only created here, never updated. On creation its company slot
        // holds the profile city.
        if (existingCards.none { it.id == "card_personal" }) {
            storage.upsertCard(
                CardEntity(
                    id = "card_personal",
                    persona = "Personal",
                    fullName = profile.name,
                    role = profile.role.ifBlank { "MEU Member" },
                    company = profile.city,
                    handle = profile.handle,
                    email = "",
                    lookingFor = "",
                    offering = profile.offering,
                    active = false,
                )
            )
        }
    }

    // Enabling always grants permission. Disabling leaves the permission as it was, so re-enabling
    // later needs no new grant.
    fun toggleModule(moduleId: String, enabled: Boolean) {
        val module = _state.value.modules.find { it.id == moduleId } ?: return
        storage.saveModule(
            module.copy(
                enabled = enabled,
                permissionGranted = if (enabled) true else module.permissionGranted,
            )
        )
        refresh()
    }

    // Revoking permission also disables the module. Granting leaves enabled unchanged, so the user
    // still has to switch the module on.
    fun setModulePermission(moduleId: String, granted: Boolean) {
        val module = _state.value.modules.find { it.id == moduleId } ?: return
        storage.saveModule(module.copy(permissionGranted = granted, enabled = if (!granted) false else module.enabled))
        refresh()
    }

    // Moves a module by delta positions, clamped to the list ends. With six modules, moving index
    // 1 by -5 lands at 0. A delta that leaves the position unchanged, or an unknown id, returns
    // without writing.
    fun moveModule(moduleId: String, delta: Int) {
        val ordered = _state.value.modules.sortedBy { it.sortOrder }.toMutableList()
        val idx = ordered.indexOfFirst { it.id == moduleId }
        if (idx < 0) return
        val target = (idx + delta).coerceIn(0, ordered.lastIndex)
        if (target == idx) return
        // removeAt runs before add, so target is an index into the shortened list, and the module
        // ends up exactly at target.
        ordered.add(target, ordered.removeAt(idx))
        // Every module is renumbered 0..n-1 and saved, which also repairs gaps or duplicates in
        // the old sortOrder values.
        ordered.mapIndexed { index, module -> module.copy(sortOrder = index) }.also { storage.saveModules(it) }
        refresh()
    }

    // A blank title is taken from the body's first line, cut to 48 characters. A body of "Buy
    // milk\nand eggs" gives "Buy milk". A blank body gives "Untitled note".
    fun addNote(title: String, body: String, kind: String = "quick", tags: String = "", isSecret: Boolean = false): NoteEntity {
        val trimmedBody = body.trim()
        val resolvedTitle = title.trim().ifBlank {
            trimmedBody.lineSequence().firstOrNull()?.take(48)?.trim().orEmpty().ifBlank { "Untitled note" }
        }
        val containsSecret = coreBridge.containsSecret(trimmedBody)
        // The warning is raised only for notes not already marked secret whose body matches the
        // core bridge's secret scan.
        val flagged = !isSecret && containsSecret
        val note = NoteEntity(
            id = newId("note"),
            title = resolvedTitle,
            body = trimmedBody,
            kind = kind,
            tags = tags.trim(),
            isSecret = isSecret,
            secretWarning = flagged,
            updatedAtMs = System.currentTimeMillis(),
        )
        storage.upsertNote(note)
        refresh()
        return note
    }

    // A blank title falls back to "Untitled note" only; unlike addNote, the body's first line is
    // not used. The secret check runs on the body before trimming.
    fun updateNote(note: NoteEntity): NoteEntity {
        val flagged = coreBridge.containsSecret(note.body)
        val updated = note.copy(
            title = note.title.trim().ifBlank { "Untitled note" },
            body = note.body.trim(),
            secretWarning = !note.isSecret && flagged,
            updatedAtMs = System.currentTimeMillis(),
        )
        storage.upsertNote(updated)
        refresh()
        return updated
    }

    fun toggleNoteSecret(id: String) {
        val note = _state.value.notes.find { it.id == id } ?: return
        val nextSecret = !note.isSecret
        // Locking a note clears the warning. Unlocking rescans the body, so a note holding
        // secret-looking text gets flagged again as soon as it stops being secret.
        val nextFlag = note.isSecret && coreBridge.containsSecret(note.body)
        storage.upsertNote(note.copy(isSecret = nextSecret, secretWarning = nextFlag, updatedAtMs = System.currentTimeMillis()))
        refresh()
    }

    fun deleteNote(id: String) {
        storage.deleteNote(id)
        refresh()
    }

    // The default due time is one hour from now. The dueLabel is only trimmed and defaulted to
    // "Today"; it is not checked against dueEpochMs.
    fun addReminder(title: String, dueLabel: String, dueEpochMs: Long = System.currentTimeMillis() + 60 * 60 * 1000): Pair<ReminderEntity, AlarmScheduleOutcome?> {
        val reminder = ReminderEntity(
            id = newId("rem"),
            title = title.trim(),
            dueLabel = dueLabel.trim().ifBlank { "Today" },
            dueEpochMs = dueEpochMs,
            completed = false,
            createdAtMs = System.currentTimeMillis(),
        )
        storage.upsertReminder(reminder)
        // Scheduling runs after the reminder is stored, so a scheduler failure that returns an
        // outcome still leaves the reminder saved. The outcome is returned to the caller, not
        // persisted.
        val outcome = onScheduleReminder(reminder)
        refresh()
        return reminder to outcome
    }

    // Only the completed flag flips; due time and any scheduled alarm are not touched here.
    fun toggleReminderCompleted(id: String) {
        val r = _state.value.reminders.find { it.id == id } ?: return
        storage.upsertReminder(r.copy(completed = !r.completed))
        refresh()
    }

    fun deleteReminder(id: String) {
        storage.deleteReminder(id)
        refresh()
    }

    // The target is raised to at least 1.0, so a target of 0 becomes 1.0. Blank category and unit
    // fall back to "Personal" and "units".
    fun addGoal(title: String, category: String = "Personal", targetValue: Double = 10.0, unit: String = "sessions"): GoalEntity {
        val goal = GoalEntity(
            id = newId("goal"),
            title = title.trim(),
            category = category.trim().ifBlank { "Personal" },
            currentValue = 0.0,
            targetValue = targetValue.coerceAtLeast(1.0),
            unit = unit.trim().ifBlank { "units" },
            streakDays = 0,
            updatedAtMs = System.currentTimeMillis(),
        )
        storage.upsertGoal(goal)
        refresh()
        return goal
    }

    // Adds the daily steps goal that movement tracking counts toward; a goal kept in steps stays
    // as it is.
    fun installDefaultStepGoal() {
        // The match ignores case, so an existing goal in "Steps" also prevents a second one.
        if (_state.value.goals.any { it.unit.equals("steps", ignoreCase = true) }) return
        addGoal("Daily steps", "Health", 10000.0, "steps")
    }

    // Progress is floored at zero: current 2 with delta -5 gives 0.0. Any positive delta adds one
    // streak day, however many are logged that day; zero or negative deltas leave the streak as it
    // is.
    fun adjustGoalProgress(id: String, delta: Double) {
        val goal = _state.value.goals.find { it.id == id } ?: return
        val next = (goal.currentValue + delta).coerceAtLeast(0.0)
        val streak = if (delta > 0) goal.streakDays + 1 else goal.streakDays
        storage.upsertGoal(goal.copy(currentValue = next, streakDays = streak, updatedAtMs = System.currentTimeMillis()))
        refresh()
    }

    fun deleteGoal(id: String) {
        storage.deleteGoal(id)
        refresh()
    }

    // The metric is lowercased and trimmed, and negative values are clamped to 0. dateIso is
    // stored as given, defaulting to today's local date.
    fun addFitnessLog(metric: String, value: Double, unit: String, dateIso: String = todayIso()): FitnessLogEntity {
        val log = FitnessLogEntity(
            id = newId("fit"),
            metric = metric.lowercase().trim(),
            value = value.coerceAtLeast(0.0),
            unit = unit.trim(),
            dateIso = dateIso,
            createdAtMs = System.currentTimeMillis(),
        )
        storage.insertFitnessLog(log)
        refresh()
        return log
    }

    fun deleteFitnessLog(id: String) {
        storage.deleteFitnessLog(id)
        refresh()
    }

    // Which card becomes active, and how the others change, is decided by storage.setActiveCard.
    fun selectActiveCard(id: String) {
        storage.setActiveCard(id)
        refresh()
    }

    // The card is stored exactly as passed; no fields are trimmed or synced from the profile.
    fun saveCard(card: CardEntity) {
        storage.upsertCard(card)
        refresh()
    }

    /** Imports a `meu-card://1/...` URI or vCard payload as a person in People. */
    fun importCardUri(rawUri: String): CardImportResult {
        val trimmed = rawUri.trim()
        if (trimmed.isBlank()) {
            return CardImportResult.Failed("Paste a meu-card://1/... URI or vCard payload first.")
        }
        // Only a HijackBlocked outcome stops the import; every other guard outcome falls through
        // to parsing.
        QrScannerGuard.route(trimmed, AndroidScannerContext.GENERAL_SCANNER).let { outcome ->
            if (outcome is QrScanOutcome.HijackBlocked) {
                return CardImportResult.HijackBlocked(outcome.warning)
            }
        }
        val parsed = CardCodec.decodeCardUri(trimmed)
            ?: return CardImportResult.Failed("Could not parse a valid MEU visiting card or vCard payload.")
        val event = _state.value.activeEvent
        val person = PersonEntity(
            id = newId("person"),
            eventId = event?.id.orEmpty(),
            name = parsed.fullName,
            role = parsed.role,
            company = parsed.company,
            zone = event?.venue ?: "Card scan",
            metAt = event?.name ?: "Visiting card exchange",
            verified = trimmed.startsWith("meu-card://1/"),
            lookingFor = parsed.lookingFor,
            offering = parsed.offering,
            privateNotes = buildString {
                if (parsed.email.isNotBlank()) append("Email: ${parsed.email}")
            },
            connected = true,
        )
        storage.upsertPerson(person)
        refresh()
        return CardImportResult.Imported(person, "Saved ${person.name} to People.")
    }

    // A new event is marked checked-in and immediately made the active event. Blank venue and date
    // fall back to "Main Venue" and today's label.
    fun addEvent(name: String, venue: String, dateLabel: String): EventEntity {
        val event = EventEntity(
            id = newId("evt"),
            name = name.trim(),
            venue = venue.trim().ifBlank { "Main Venue" },
            dateLabel = dateLabel.trim().ifBlank { todayDateLabel() },
            checkedIn = true,
            active = true,
        )
        storage.upsertEvent(event)
        storage.setActiveEvent(event.id)
        refresh()
        return event
    }

    fun setActiveEvent(id: String) {
        storage.setActiveEvent(id)
        refresh()
    }

    // Flips check-in only; the event's active status is unchanged.
    fun toggleEventCheckIn(id: String) {
        val event = _state.value.events.find { it.id == id } ?: return
        storage.upsertEvent(event.copy(checkedIn = !event.checkedIn))
        refresh()
    }

    // The eventId default is read from the active event when the call is made. Blank zone and
    // metAt fall back to the active event's venue and name, or to fixed text when no event is
    // active.
    fun addPerson(
        name: String,
        role: String,
        company: String,
        zone: String = "",
        metAt: String = "",
        verified: Boolean = false,
        lookingFor: String = "",
        offering: String = "",
        privateNotes: String = "",
        connected: Boolean = false,
        eventId: String = _state.value.activeEvent?.id.orEmpty(),
    ): PersonEntity {
        val person = PersonEntity(
            id = newId("person"),
            eventId = eventId,
            name = name.trim(),
            role = role.trim(),
            company = company.trim(),
            zone = zone.trim().ifBlank { _state.value.activeEvent?.venue ?: "Directory" },
            metAt = metAt.trim().ifBlank { _state.value.activeEvent?.name ?: "Direct contact" },
            verified = verified,
            lookingFor = lookingFor.trim(),
            offering = offering.trim(),
            privateNotes = privateNotes.trim(),
            connected = connected,
        )
        storage.upsertPerson(person)
        refresh()
        return person
    }

    fun updatePerson(person: PersonEntity) {
        storage.upsertPerson(person)
        refresh()
    }

    // Connecting always clears a block.
    fun connectPerson(id: String) {
        val person = _state.value.people.find { it.id == id } ?: return
        storage.upsertPerson(person.copy(connected = true, blocked = false))
        refresh()
    }

    // Blocking always drops the connection; unblockPerson does not restore it.
    fun blockPerson(id: String) {
        val person = _state.value.people.find { it.id == id } ?: return
        storage.upsertPerson(person.copy(connected = false, blocked = true))
        refresh()
    }

    fun unblockPerson(id: String) {
        val person = _state.value.people.find { it.id == id } ?: return
        storage.upsertPerson(person.copy(blocked = false))
        refresh()
    }

    /** Generates an NDA ID and marks the person as NDA-signed + connected. */
    fun signNdaForPerson(id: String): PersonEntity? {
        val person = _state.value.people.find { it.id == id } ?: return null
        val digits = "%04X%04X".format(
            SecureRandom().nextInt(0x10000),
            SecureRandom().nextInt(0x10000),
        )
        val ndaId = "MEU-${digits.take(4)}-${digits.takeLast(4)}"
        // The timestamp uses the device's default time zone, with minute precision.
        val signedAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        val updated = person.copy(
            connected = true,
            ndaSigned = true,
            ndaId = ndaId,
            ndaTime = signedAt,
        )
        storage.upsertPerson(updated)
        refresh()
        return updated
    }

    fun deletePerson(id: String) {
        storage.deletePerson(id)
        refresh()
    }

    // The new layer goes last: existing orders 0..4 give 5. An empty list gives -1 + 1 = 0.
    fun addPromptLayer(name: String, scope: String, content: String): PromptLayerEntity {
        val maxOrder = _state.value.promptLayers.maxOfOrNull { it.sortOrder } ?: -1
        val layer = PromptLayerEntity(
            id = newId("layer"),
            name = name.trim(),
            scope = scope.trim().ifBlank { "Personal" },
            content = content.trim(),
            enabled = true,
            sortOrder = maxOrder + 1,
        )
        storage.upsertPromptLayer(layer)
        refresh()
        return layer
    }

    fun updatePromptLayer(layer: PromptLayerEntity) {
        storage.upsertPromptLayer(layer)
        refresh()
    }

    // Only the enabled flag changes; order and content stay as they are.
    fun togglePromptLayer(id: String, enabled: Boolean) {
        val layer = _state.value.promptLayers.find { it.id == id } ?: return
        storage.upsertPromptLayer(layer.copy(enabled = enabled))
        refresh()
    }

    fun deletePromptLayer(id: String) {
        storage.deletePromptLayer(id)
        refresh()
    }

    // The text is stored untrimmed. Action hint and payload default to empty strings.
    fun appendChatMessage(isUser: Boolean, text: String, actionHint: String = "", actionPayload: String = ""): ChatMessageEntity {
        val msg = ChatMessageEntity(
            id = newId("msg"),
            isUser = isUser,
            text = text,
            actionHint = actionHint,
            actionPayload = actionPayload,
            createdAtMs = System.currentTimeMillis(),
        )
        storage.insertChatMessage(msg)
        refresh()
        return msg
    }

    fun clearChat() {
        storage.clearChatMessages()
        refresh()
    }

    // The theme is stored by its wire value, so storage holds a string, not the enum.
    fun setTheme(mode: MeuThemeMode) {
        storage.setSetting("theme", mode.wireValue)
        refresh()
    }

    // Every key is overwritten, blank values included, so passing an AppSettings with an empty
    // session token clears the session.
    fun updateSettings(settings: AppSettings) {
        storage.setSetting("theme", settings.theme.wireValue)
        storage.setSetting("onboarding_done", if (settings.onboardingDone) "true" else "false")
        storage.setSetting("cloud_url", settings.cloudUrl.trim())
        storage.setSetting("llm_provider", settings.llmProvider.trim())
        storage.setSetting("llm_api_key", settings.llmApiKey.trim())
        storage.setSetting("llm_model", settings.llmModel.trim())
        storage.setSetting("slack_workspace", settings.slackWorkspace.trim())
        storage.setSetting("telegram_bot_handle", settings.telegramBotHandle.trim())
        storage.setSetting("session_token", settings.sessionToken.trim())
        storage.setSetting("authenticated", if (settings.authenticated) "true" else "false")
        storage.setSetting("last_credential_id", settings.lastCredentialId.trim())
        refresh()
    }

    // Builds the export from the current snapshot. Secret notes and blocked people are left out,
    // and private notes about people, reminder due times, fitness logs, cards and settings are
    // never included.
    fun exportVaultJson(): String {
        val snapshot = _state.value
        // Secret notes are dropped here; only their count appears later as secret_notes_omitted.
        val notesJson = snapshot.notes.filter { !it.isSecret }.joinToString(
            prefix = "[",
            postfix = "]",
            separator = ",",
        ) { n ->
            MeuJson.obj(
                "title" to MeuJson.quote(n.title),
                "kind" to MeuJson.quote(n.kind),
                "tags" to MeuJson.quote(n.tags),
                "body" to MeuJson.quote(n.body),
            )
        }
        val remindersJson = snapshot.reminders.joinToString(prefix = "[", postfix = "]", separator = ",") { r ->
            MeuJson.obj(
                "title" to MeuJson.quote(r.title),
                "due" to MeuJson.quote(r.dueLabel),
                "completed" to r.completed.toString(),
            )
        }
        // Progress becomes one string, such as "3.0/5.0 runs", rather than separate numbers.
        val goalsJson = snapshot.goals.joinToString(prefix = "[", postfix = "]", separator = ",") { g ->
            MeuJson.obj(
                "title" to MeuJson.quote(g.title),
                "progress" to MeuJson.quote("${g.currentValue}/${g.targetValue} ${g.unit}"),
                "streak_days" to g.streakDays.toString(),
            )
        }
        val peopleJson = snapshot.people.filter { !it.blocked }.joinToString(prefix = "[", postfix = "]", separator = ",") { p ->
            MeuJson.obj(
                "name" to MeuJson.quote(p.name),
                "role" to MeuJson.quote(p.role),
                "company" to MeuJson.quote(p.company),
                "connected" to p.connected.toString(),
                "nda_id" to MeuJson.quote(p.ndaId),
            )
        }
        // Values are passed as ready-made JSON text: strings through MeuJson.quote, numbers and
        // booleans through toString, and nested objects and arrays as already built. The
        // omitted-secret count is therefore written unquoted.
        return MeuJson.obj(
            "schema" to MeuJson.quote("meu.vault.export.v1"),
            "exported_at" to MeuJson.quote(todayIso()),
            "profile" to MeuJson.obj(
                "name" to MeuJson.quote(snapshot.profile.name),
                "role" to MeuJson.quote(snapshot.profile.role),
                "company" to MeuJson.quote(snapshot.profile.company),
                "handle" to MeuJson.quote(snapshot.profile.handle),
                "city" to MeuJson.quote(snapshot.profile.city),
                "bio" to MeuJson.quote(snapshot.profile.bio),
                "passkey_fingerprint" to MeuJson.quote(snapshot.profile.passkeyFingerprint),
                "profile_hash" to MeuJson.quote(snapshot.profile.profileHash),
            ),
            "secret_notes_omitted" to snapshot.notes.count { it.isSecret }.toString(),
            "notes" to notesJson,
            "reminders" to remindersJson,
            "goals" to goalsJson,
            "people" to peopleJson,
        )
    }

    companion object {
        /**
         * Fitness is the only module that starts disabled and without permission. sortOrder 0..5
         * matches the list order.
         */
        fun defaultModulesCatalog(): List<MeuModule> = listOf(
            MeuModule(
                id = "assistant_brief",
                title = "Assistant Brief",
                subtitle = "Plain summary of your day from local vault data",
                permissionLabel = "Local vault read",
                enabled = true,
                permissionGranted = true,
                sortOrder = 0,
            ),
            MeuModule(
                id = "events_quake",
                title = "Events & Quake",
                subtitle = "Event check-in, Quake discovery, and mutual find",
                permissionLabel = "Event profile & explicit Quake tap",
                enabled = true,
                permissionGranted = true,
                sortOrder = 1,
            ),
            MeuModule(
                id = "reminders",
                title = "Reminders",
                subtitle = "Scheduled local reminders with safe alarm fallback",
                permissionLabel = "Local notifications",
                enabled = true,
                permissionGranted = true,
                sortOrder = 2,
            ),
            MeuModule(
                id = "notes",
                title = "Notes",
                subtitle = "Quick capture, daily logs, and secret-pattern guard",
                permissionLabel = "Local encrypted storage",
                enabled = true,
                permissionGranted = true,
                sortOrder = 3,
            ),
            MeuModule(
                id = "goals",
                title = "Goals",
                subtitle = "Progress counters, streaks, and private Quake alignment",
                permissionLabel = "Local vault read/write",
                enabled = true,
                permissionGranted = true,
                sortOrder = 4,
            ),
            MeuModule(
                id = "fitness",
                title = "Fitness",
                subtitle = "Optional steps, workouts, hydration, and sleep tracker",
                permissionLabel = "Manual activity logs (opt-in)",
                enabled = false,
                permissionGranted = false,
                sortOrder = 5,
            ),
        )

        /**
         * Builds five layers with fixed ids and sort orders 0..4; only the voice and networking
         * layers depend on the arguments.
         */
        fun defaultPromptLayers(profile: UserProfile, voiceStyle: String = "warm"): List<PromptLayerEntity> {
            val roleLine = listOf(profile.role, profile.company)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // Role "Designer" and company "Acme" give "Ann Lee (Designer · Acme)". When both are
            // blank, only the name is used.
            val displayName = if (roleLine.isNotBlank()) "${profile.name} ($roleLine)" else profile.name
            // Matching ignores case through Locale.US. Any value other than direct or calm,
            // including blank, gets the warm wording.
            val voiceProfile = when (voiceStyle.lowercase(Locale.US)) {
                "direct" -> "Be crisp, sharp, and direct. Lead with the answer, numbers, and next action in two sentences or less. Zero fluff."
                "calm" -> "Speak calmly, thoughtfully, and unhurriedly. Offer quiet perspective, concrete names and times, and room to breathe."
                else -> "Speak plainly, warmly, and naturally. Give concrete names, times, numbers, and places. Keep replies brief and human."
            }
            val seedPrefs = "Built for $displayName. Looking for: ${profile.lookingFor.ifBlank { "good conversations and aligned people" }}. Offering: ${profile.offering.ifBlank { "craft, ideas, and warm intros" }}."
            return listOf(
                PromptLayerEntity("layer_voice", "My Assistant Voice", "Core", voiceProfile, true, 0),
                PromptLayerEntity("layer_tone", "How I talk to friends vs work", "Tone", "With friends and close contacts like Sara, keep drafts casual, brief, and warm. For work or first-time intros, stay crisp, polite, and under three sentences.", true, 1),
                PromptLayerEntity("layer_privacy", "Vault & Secret Isolation", "Privacy", "Never read or transmit secret-locked notes or private notes about other people outward. Always wait for my tap before handing off messages.", true, 2),
                PromptLayerEntity("layer_networking", "Routine & Connections Context", "Personal", seedPrefs, true, 3),
                PromptLayerEntity("layer_prefs", "Daily Rhythm & Cadence", "Routine", "Lead with open reminders, my morning routine progress, and who matters at tonight's gathering. Keep replies short unless I ask for detail.", true, 4),
            )
        }

        /**
         * Both use the device's default time zone. Locale.US keeps digits and month names fixed
         * regardless of the phone's language.
         */
        fun todayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        fun todayDateLabel(): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date())

        /**
         * Ids are the prefix plus the first 10 hex characters of a random UUID with hyphens
         * removed, for example "note_3f9a0c12be".
         */
        private fun newId(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(10)
    }
}
