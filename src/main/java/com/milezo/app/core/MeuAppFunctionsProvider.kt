/*
 * Exposes four agent-callable functions over a note and people store: two write paths (new note,
 * daily append) and two read paths (keyword note search, person lookup). The writes compute
 * secretWarning and embeddingEligible from the MeuCoreBridge secret scan, the requested or
 * inherited sensitivity, and the aboutOthers flag, then upsert a VaultNoteRecord. The reads filter
 * the store's lists on those same flags. Each of the four calls ends by sending an
 * AppFunctionAuditEvent through emitAudit, stamped by the injected clock.
 */
package com.milezo.app.core

import java.util.concurrent.atomic.AtomicInteger

/**
 * Exposes Meu app functions to system agents, gated by:
 * - Secret scanning: secret-like payloads are flagged and excluded from
 *   retrieval.
 * - `SECRET` sensitivity content is never returned.
 * - `aboutOthers` entries are never indexed or returned to external agents.
 *
 * Retrieval is deterministic keyword matching.
 */
class MeuAppFunctionsProvider(
    private val store: MeuMemoryStore = InMemoryMeuMemoryStore(),
    private val coreBridge: MeuCoreBridge = MeuCoreBridge(),
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val onAudit: (AppFunctionAuditEvent) -> Unit = {},
) {
    // Supplies the numeric suffix of note_N ids, starting at 1; getAndIncrement keeps ids distinct
    // under concurrent createNote calls, but only within one provider instance. Daily notes do not
    // draw from it.
    private val idCounter = AtomicInteger(1)

    // Static catalogue of the four function ids; only the two read functions are marked as needing
    // always-on access.
    fun supportedFunctions(): List<AppFunctionDescriptor> = listOf(
        AppFunctionDescriptor(
            functionId = FN_CREATE_NOTE,
            description = "Create a local-first Meu note with automatic secret scanning (NT3).",
            requiresAlwaysOnAccess = false,
        ),
        AppFunctionDescriptor(
            functionId = FN_APPEND_TO_DAILY,
            description = "Append a timestamped bullet entry to the user's daily note.",
            requiresAlwaysOnAccess = false,
        ),
        AppFunctionDescriptor(
            functionId = FN_SEARCH_NOTES,
            description = "Search non-secret, self-scoped personal notes (excludes SECRET and aboutOthers).",
            requiresAlwaysOnAccess = true,
        ),
        AppFunctionDescriptor(
            functionId = FN_LOOKUP_PERSON_CONTEXT,
            description = "Look up shareable context about a contact (excludes SECRET, aboutOthers, and privateNotes).",
            requiresAlwaysOnAccess = true,
        ),
    )

    /** If the payload contains secret-like patterns, it is
     * excluded from retrieval and flagged with a warning. */
    fun createNote(
        caller: AppFunctionCaller,
        title: String?,
        body: String,
        kind: NoteKind = NoteKind.QUICK,
        requestedSensitivity: SensitivityTier = SensitivityTier.PERSONAL,
        aboutOthers: Boolean = false,
    ): CreateNoteFunctionResult {
        // The same trimmed text is both scanned and stored, so the secret flag always describes
        // exactly what was persisted.
        val trimmedBody = body.trim()
        // Title fallback example: a null or blank title with body "## Plan\nmore" takes the first
        // line "## Plan", strips the hashes and spaces to "Plan", and caps it at 60 chars. A first
        // line of only "#" becomes empty and falls through to "Untitled note".
        val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() }
            ?: trimmedBody.lineSequence().firstOrNull()?.trimStart('#')?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
            ?: "Untitled note"

        val containsSecret = coreBridge.containsSecret(trimmedBody)
        // A note already requested as SECRET never gets secretWarning, even when the scan finds
        // secret-like text, because it is isolated anyway.
        val secretWarning = containsSecret && requestedSensitivity != SensitivityTier.SECRET
        // Example: PERSONAL, clean text, aboutOthers=true gives activelyScanned=true but
        // embeddingEligible=false; SECRET or a warning makes both false.
        val activelyScanned = requestedSensitivity != SensitivityTier.SECRET && !secretWarning
        val embeddingEligible = activelyScanned && !aboutOthers

        val noteId = "note_${idCounter.getAndIncrement()}"
        val record = VaultNoteRecord(
            id = noteId,
            title = resolvedTitle,
            body = trimmedBody,
            kind = kind,
            sensitivity = requestedSensitivity,
            aboutOthers = aboutOthers,
            secretWarning = secretWarning,
            embeddingEligible = embeddingEligible,
        )
        // The note is stored whatever the warnings say; the flags only control later retrieval.
        store.upsertNote(record)

        // The secretWarning branch and the SECRET branch cannot both apply, since secretWarning
        // requires a non-SECRET tier.
        val warning = when {
            secretWarning -> "Secret-like data detected (NT3 / BREAK-01): AI indexing disabled; move this note to biometric-isolated secret.db."
            requestedSensitivity == SensitivityTier.SECRET -> "Stored as SECRET (BREAK-01): isolated from system agents and cloud sync."
            else -> null
        }

        // Counts the note as excluded only for a secret warning or the SECRET tier; aboutOthers
        // alone still reports 0 here, though search will skip such a note.
        emitAudit(
            functionId = FN_CREATE_NOTE,
            caller = caller,
            allowed = true,
            returnedCount = 1,
            redactedOrExcludedCount = if (secretWarning || requestedSensitivity == SensitivityTier.SECRET) 1 else 0,
            detail = "Created $noteId (sensitivity=${requestedSensitivity.wireName}, secretWarning=$secretWarning, aboutOthers=$aboutOthers)",
        )
        return CreateNoteFunctionResult(
            noteId = noteId,
            title = resolvedTitle,
            kind = kind,
            sensitivity = requestedSensitivity,
            secretWarning = secretWarning,
            embeddingEligible = embeddingEligible,
            warning = warning,
        )
    }

    fun appendToDaily(
        caller: AppFunctionCaller,
        dailyDate: String,
        entryText: String,
        aboutOthers: Boolean = false,
    ): AppendDailyFunctionResult {
        val cleaned = entryText.trim()
        val containsSecret = coreBridge.containsSecret(cleaned)
        val existing = store.findDailyNote(dailyDate)
        // An existing daily note keeps its id; otherwise the id is built from dailyDate exactly as
        // passed, with no format check.
        val noteId = existing?.id ?: "daily_$dailyDate"
        // Example: existing body "- a" plus entry " b " gives "- a\n- b"; a missing or blank body
        // starts the list fresh with "- b".
        val updatedBody = if (existing == null || existing.body.isBlank()) {
            "- $cleaned"
        } else {
            "${existing.body}\n- $cleaned"
        }
        // Both flags are sticky: once a daily note is flagged secret-like or aboutOthers, later
        // clean appends keep the flag. Unlike createNote, a secret hit sets the warning even when
        // the note is SECRET.
        val secretWarning = containsSecret || existing?.secretWarning == true
        val resolvedAboutOthers = aboutOthers || existing?.aboutOthers == true
        // New daily notes start as PERSONAL; an existing note's tier is carried over unchanged.
        val sensitivity = existing?.sensitivity ?: SensitivityTier.PERSONAL
        val embeddingEligible = sensitivity != SensitivityTier.SECRET && !secretWarning && !resolvedAboutOthers

        // Keeps any existing title and forces kind to DAILY on every append.
        val record = VaultNoteRecord(
            id = noteId,
            title = existing?.title ?: "Daily $dailyDate",
            body = updatedBody,
            kind = NoteKind.DAILY,
            sensitivity = sensitivity,
            aboutOthers = resolvedAboutOthers,
            secretWarning = secretWarning,
            embeddingEligible = embeddingEligible,
        )
        store.upsertNote(record)

        val warning = if (secretWarning) "Secret-like data detected in daily entry (NT3 / BREAK-01): note excluded from external AI retrieval." else null
        emitAudit(
            functionId = FN_APPEND_TO_DAILY,
            caller = caller,
            allowed = true,
            returnedCount = 1,
            redactedOrExcludedCount = if (secretWarning) 1 else 0,
            detail = "Appended entry to $noteId (secretWarning=$secretWarning, aboutOthers=$resolvedAboutOthers)",
        )
        return AppendDailyFunctionResult(
            noteId = noteId,
            dailyDate = dailyDate,
            secretWarning = secretWarning,
            embeddingEligible = embeddingEligible,
            warning = warning,
        )
    }

    /** Search non-secret, non-`aboutOthers` notes via keyword retrieval. */
    fun searchNotes(
        caller: AppFunctionCaller,
        query: String,
        limit: Int = 5,
    ): SearchNotesFunctionResult {
        val needle = query.lowercase()
        // Example: "Grocery  list" becomes ["grocery", "list"]. A blank query yields no tokens,
        // and then every eligible note matches.
        val tokens = needle.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        val hits = mutableListOf<SafeNoteSearchHit>()
        var excluded = 0
        store.listNotes().forEach { note ->
            if (note.sensitivity == SensitivityTier.SECRET || note.aboutOthers || note.secretWarning) {
                excluded += 1
                return@forEach
            }
            val haystack = "${note.title} ${note.body}".lowercase()
            // A note matches if any single token is a substring of its title or body. For example,
            // "list" also matches "playlist".
            if (tokens.isEmpty() || tokens.any { haystack.contains(it) }) {
                hits.add(
                    SafeNoteSearchHit(
                        noteId = note.id,
                        title = note.title,
                        excerpt = note.body.take(160),
                        kind = note.kind,
                        createdAtIso = note.createdAtIso,
                    ),
                )
            }
        }
        // A limit of zero or below becomes 1. Extra hits are dropped in listNotes order, and the
        // excluded count ignores the limit.
        val trimmed = hits.take(limit.coerceAtLeast(1))
        emitAudit(
            functionId = FN_SEARCH_NOTES,
            caller = caller,
            allowed = true,
            returnedCount = trimmed.size,
            redactedOrExcludedCount = excluded,
            detail = "Searched notes for '$query' (returned=${trimmed.size}, excludedSensitive=$excluded)",
        )
        return SearchNotesFunctionResult(
            query,
            trimmed,
            excluded,
            true,
            true,
        )
    }

    /** Look up shareable personal/relationship context. Only people entries
     * with `aboutOthers = false` and `sensitivity != SECRET` are returned;
     * private notes are never included and secret-like shareable notes are dropped. */
    fun lookupPersonContext(
        caller: AppFunctionCaller,
        query: String,
    ): LookupPersonFunctionResult {
        // Unlike searchNotes, the whole trimmed query is matched as one substring; an empty query
        // returns every eligible person.
        val needle = query.trim().lowercase()
        val results = mutableListOf<SafePersonContext>()
        var excluded = 0
        store.listPeople().forEach { person ->
            if (person.sensitivity == SensitivityTier.SECRET || person.aboutOthers) {
                excluded += 1
                return@forEach
            }
            val haystack = "${person.name} ${person.company} ${person.title} ${person.metAt}".lowercase()
            if (needle.isNotEmpty() && !haystack.contains(needle)) return@forEach
            // Each shareable note is scanned separately; only the secret-like ones are dropped,
            // and their number is added to excluded.
            val filteredNotes = person.shareableNotes.filterNot { coreBridge.containsSecret(it) }
            if (filteredNotes.size < person.shareableNotes.size) {
                excluded += person.shareableNotes.size - filteredNotes.size
            }
            // Private notes are never copied into the result; their count is added for each
            // returned person, so the same person adds again on every lookup.
            if (person.privateNotes.isNotEmpty()) {
                excluded += person.privateNotes.size
            }
            results.add(
                SafePersonContext(
                    personId = person.id,
                    name = person.name,
                    title = person.title,
                    company = person.company,
                    relationship = person.relationship,
                    metAt = person.metAt,
                    shareableNotes = filteredNotes,
                ),
            )
        }
        emitAudit(
            functionId = FN_LOOKUP_PERSON_CONTEXT,
            caller = caller,
            allowed = true,
            returnedCount = results.size,
            redactedOrExcludedCount = excluded,
            detail = "Looked up person '$query' (returned=${results.size}, excludedSensitive=$excluded)",
        )
        return LookupPersonFunctionResult(
            query = query,
            results = results,
            excludedSensitiveCount = excluded,
        )
    }

    // The timestamp comes from clockMs at emission time, after the store work, not when the call
    // started. All four callers pass allowed=true.
    private fun emitAudit(
        functionId: String,
        caller: AppFunctionCaller,
        allowed: Boolean,
        returnedCount: Int,
        redactedOrExcludedCount: Int,
        detail: String,
    ) {
        onAudit(
            AppFunctionAuditEvent(
                functionId = functionId,
                callerPackage = caller.callerPackage,
                agentLabel = caller.agentLabel,
                timestampMs = clockMs(),
                allowed = allowed,
                returnedCount = returnedCount,
                redactedOrExcludedCount = redactedOrExcludedCount,
                detail = detail,
            ),
        )
    }

    // These strings are the public function ids that agents call and that audit events record, so
    // renaming one changes the external contract.
    companion object {
        const val FN_CREATE_NOTE = "meu.createNote"
        const val FN_APPEND_TO_DAILY = "meu.appendToDaily"
        const val FN_SEARCH_NOTES = "meu.searchNotes"
        const val FN_LOOKUP_PERSON_CONTEXT = "meu.lookupPersonContext"
    }
}
