/*
 * Turns a user's chat text into local vault actions and replies, ranks event contacts by word
 * overlap, builds a system prompt without secret notes, and sends unmatched text to a configured
 * remote model. processMessage stores the user turn and calls executeLocalTurn. That method tries
 * the reminder, fitness, goal, note and draft parsers in that order, then keyword branches, and
 * the first match returns a reply. Reminder, goal and note matches, and fitness matches while the
 * module is on, write to MeuRepository first. When nothing matches and isRemoteConfigured is true,
 * processMessage calls processMessageRemoteReply on the IO dispatcher, and if that gives null it
 * reruns the local turn with remote disabled. previewSpotlightIntent uses the same parsers but
 * writes nothing, and the provider calls use HttpURLConnection and read replies with the string
 * scanner extractJsonField.
 */
package com.milezo.app.data

import com.milezo.app.core.MeuJson
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MeuAssistantEngine {
    /**
     * Values that executeLocalTurn puts in AssistantReply.actionHint: SEND_INTENT carries the
     * draft text as payload, ENABLE_FITNESS carries "metric|value|unit", OPEN_VAULT carries a
     * section name such as "reminders", "goals" or "notes", and OPEN_PEOPLE has no payload.
     */
    const val ACTION_SEND_INTENT = "SEND_INTENT"
    const val ACTION_OPEN_PEOPLE = "OPEN_PEOPLE"
    const val ACTION_OPEN_VAULT = "OPEN_VAULT"
    const val ACTION_ENABLE_FITNESS = "ENABLE_FITNESS"

    /**
     * Labels what a command would do, using the five parsers in the same order as executeLocalTurn
     * and then keyword checks, but it only parses and writes nothing. Blank input gives null; any
     * other text gets at least the generic intent with an empty badge.
     */
    fun previewSpotlightIntent(raw: String, people: List<PersonEntity> = emptyList()): SpotlightIntent? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val lower = text.lowercase(Locale.US)
        // The parser returns a Triple; only title and due label are destructured, so the computed
        // due time plays no part in the preview.
        parseReminderCommand(text)?.let { (title, dueLabel) ->
            return SpotlightIntent("Create reminder · $dueLabel", title, "Reminder")
        }
        // Example: "drank 500 ml water" parses to (water, 0.5, L) and previews as "Log 0.5 L
        // (water)".
        parseFitnessCommand(text)?.let { (metric, value, unit) ->
            return SpotlightIntent("Log ${formatNumber(value)} $unit ($metric)", "Local fitness module", "Fitness")
        }
        parseGoalCommand(text)?.let { (title, target, unit) ->
            return SpotlightIntent("Add goal · ${formatNumber(target)} $unit", title, "Goal")
        }
        parseNoteCommand(text)?.let { body ->
            return SpotlightIntent("Save note to Vault", body.take(64), "Note")
        }
        // The name is the contact's stored name when one matched, otherwise the text typed after
        // the command words.
        parseDraftIntroCommand(text, people)?.let { (name, _, _) ->
            return SpotlightIntent("Draft message to $name", "Prepares handoff — never sends without your tap", "Draft")
        }
        // Keyword checks run only after every parser has declined; executeLocalTurn also accepts
        // "find a ", "recommend someone", "lookup note" and "what's on", which these checks do not
        // test.
        if (lower.contains("who should i meet") || lower.contains("quake") || lower.startsWith("find someone") || lower.contains("best match")) {
            return SpotlightIntent("Run Quake ranking", "Ranks local mutual fit against your profile", "Quake")
        }
        if (lower.startsWith("search notes") || lower.startsWith("find note")) {
            return SpotlightIntent("Search local notes", "Excludes secret-locked notes automatically", "Search")
        }
        if (lower.contains("brief") || lower.contains("my day") || lower.contains("summary")) {
            return SpotlightIntent("Today's quiet brief", "Reminders, routine goals, and active meetup", "Brief")
        }
        return SpotlightIntent(
            actionLabel = "Ask MEU assistant",
            detail = "Runs locally against your vault",
            badge = ""
        )
    }

    /**
     * Scores each candidate from word overlap between the user's profile, goals and optional query
     * and the contact's offering, needs, role and company; every score lands between 0.34 and
     * 0.98. Blocked people are never candidates. With an active event only people carrying its id
     * are scored, unless none do, in which case all unblocked people are scored, so the result is
     * empty only when no unblocked people exist.
     */
    fun rankQuakeMatches(state: MeuVaultState, queryHint: String? = null): List<QuakeMatch> {
        val activeEventId = state.activeEvent?.id
        val candidates = state.people
            .filter { !it.blocked }
            .let { list ->
                if (activeEventId.isNullOrBlank()) list
                else {
                    val scoped = list.filter { it.eventId == activeEventId }
                    if (scoped.isNotEmpty()) scoped else list
                }
            }

        // What the user wants: lookingFor, every goal's title and category, and the query hint.
        val myInterestTokens = buildSet {
            addAll(tokenize(state.profile.lookingFor))
            state.goals.forEach { goal ->
                addAll(tokenize("${goal.title} ${goal.category}"))
            }
            if (!queryHint.isNullOrBlank()) {
                addAll(tokenize(queryHint))
            }
        }
        // What the user can give; this is compared against each contact's lookingFor.
        val myOfferTokens = buildSet {
            addAll(tokenize(state.profile.offering))
            addAll(tokenize(state.profile.role))
        }
        // Kept apart from myInterestTokens so the query earns its own boost in addition to feeding
        // interestScore.
        val queryTokens = if (!queryHint.isNullOrBlank()) tokenize(queryHint) else emptySet()

        return candidates.map { person ->
            val theirOfferTokens = tokenize("${person.offering} ${person.role} ${person.company}")
            val theirNeedTokens = tokenize(person.lookingFor)
            // overlapTokens returns tokens from its first argument, so interestHits are the user's
            // wanted words that a contact offers and offerHits are the contact's needs that the
            // user offers.
            val interestHits = overlapTokens(myInterestTokens, theirOfferTokens)
            val offerHits = overlapTokens(theirNeedTokens, myOfferTokens)
            // Query hits also look at the contact's name and zone, so a query naming a person or
            // area raises that contact.
            val queryHits = overlapTokens(queryTokens, theirOfferTokens + theirNeedTokens + tokenize("${person.name} ${person.zone}"))

            // Adding 0.6 to the hits and 2.2 to the count means zero hits still score a little and
            // the ratio never reaches 1; coerceAtLeast(1) counts an empty token set as one word.
            val interestScore = (interestHits.size + 0.6) / (myInterestTokens.size.coerceAtLeast(1) + 2.2)
            val offerScore = (offerHits.size + 0.6) / (theirNeedTokens.size.coerceAtLeast(1) + 2.2)
            // Fraction of query words found, scaled by 0.35; 1 of 2 words gives 0.175, and no
            // query gives 0.
            val queryBoost = if (queryTokens.isEmpty()) 0.0 else (queryHits.size.toDouble() / queryTokens.size.coerceAtLeast(1)) * 0.35
            val presenceBoost = if (person.verified) 0.06 else 0.0

            val raw = interestScore * 0.52 + offerScore * 0.42 + queryBoost + presenceBoost
            // Worked example: 1 interest hit of 4 words gives 1.6/6.2 ≈ 0.258; 0 offer hits
            // against 2 need words gives 0.6/4.2 ≈ 0.143; verified adds 0.06. raw ≈ 0.258×0.52 +
            // 0.143×0.42 + 0.06 ≈ 0.254, so score ≈ 0.254×0.78 + 0.34 ≈ 0.538, shown as 54%. raw
            // is never negative, so no score falls below 0.34.
            val score = (raw * 0.78 + 0.34).coerceIn(0.32, 0.98)
            // Up to three distinct matched words, interest hits first, then offer and query hits.
            val reasons = (interestHits + offerHits + queryHits).distinct().take(3)
            // Example: interest hits [design, android], offer hits [funding] and zone "Hall B"
            // produce "Offers design, android · Seeking funding · Hall B". Without interest hits
            // it falls back to the first comma-separated offering item, then the role, then "Event
            // attendee".
            val reason = buildString {
                if (interestHits.isNotEmpty()) append("Offers ${interestHits.take(2).joinToString(", ")}")
                else if (person.offering.isNotBlank()) append("Offers ${person.offering.split(',').first().trim()}")
                else append(person.role.ifBlank { "Event attendee" })
                if (offerHits.isNotEmpty()) append(" · Seeking ${offerHits.take(2).joinToString(", ")}")
                if (person.zone.isNotBlank()) append(" · ${person.zone}")
            }
            QuakeMatch(person, score, reason, reasons)
        }.sortedWith(ThenByPersonNameComparator(ThenByDescendingVerifiedComparator(QuakeScoreDescendingComparator())))
    }

    /**
     * Builds the system prompt that callRemoteLlm sends: enabled, non-blank layers sorted by
     * SystemPromptSortOrderComparator and numbered from 1, then a profile and vault summary. Notes
     * flagged isSecret or secretWarning are only counted, and no note text is written. At most
     * five open reminders and the first five goals are listed, and the result is trimmed.
     */
    fun compileSystemPrompt(state: MeuVaultState): String {
        val layers = state.promptLayers.filter { it.enabled && it.content.isNotBlank() }.sortedWith(SystemPromptSortOrderComparator())
        val safeNotes = state.notes.filter { !it.isSecret && !it.secretWarning }
        val openReminders = state.reminders.filter { !it.completed }.take(5)
        val goals = state.goals.take(5)
        val activeEvent = state.activeEvent
        return buildString {
            appendLine("# MEU Evolving System Prompt Stack")
            layers.forEachIndexed { index, layer ->
                appendLine("## Layer ${index + 1}: ${layer.name} [${layer.scope}]")
                appendLine(layer.content.trim())
                appendLine()
            }
            appendLine("## Sanitized Local Vault Context (Secrets Excluded)")
            // A blank name becomes "Member"; role and company are inserted even when blank.
            appendLine("User: ${state.profile.name.ifBlank { "Member" }} (${state.profile.role}, ${state.profile.company})")
            if (state.profile.lookingFor.isNotBlank()) appendLine("Looking for: ${state.profile.lookingFor}")
            if (state.profile.offering.isNotBlank()) appendLine("Offering: ${state.profile.offering}")
            activeEvent?.let {
                // Counts unblocked people tied to this event plus those with a blank eventId, a
                // different set from the one rankQuakeMatches scores.
                val attendees = state.people.count { person -> !person.blocked && (person.eventId == it.id || person.eventId.isBlank()) }
                appendLine("Active event: ${it.name} at ${it.venue} ($attendees attendees)")
            }
            appendLine("Open reminders (${openReminders.size}): ${if (openReminders.isEmpty()) "none" else openReminders.joinToString("; ") { "${it.title} (${it.dueLabel})" }}")
            appendLine("Goals (${goals.size}): ${if (goals.isEmpty()) "none" else goals.joinToString("; ") { "${it.title}: ${formatNumber(it.currentValue)}/${formatNumber(it.targetValue)} ${it.unit}" }}")
            appendLine("Non-secret notes available: ${safeNotes.size}")
        }.trim()
    }

    /**
     * Handles one chat turn from a single state snapshot. Branches are tried in a fixed order, and
     * the first match does its repository write, if any, and returns. The result is null only when
     * nothing matched and preferRemoteForGeneral is true; otherwise the last statement always
     * returns a reply.
     */
    fun executeLocalTurn(userText: String, repo: MeuRepository, preferRemoteForGeneral: Boolean = false): AssistantReply? {
        val text = userText.trim()
        val lower = text.lowercase(Locale.US)
        val state = repo.state.value

        parseReminderCommand(text)?.let { (title, dueLabel, dueAtMillis) ->
            val (reminder, outcome) = repo.addReminder(title, dueLabel, dueAtMillis)
            // Compared by name string; a null outcome or any other name gives "Saved to
            // Reminders.".
            val scheduleNote = when (outcome?.name) {
                "SCHEDULED_EXACT" -> "Exact alarm scheduled."
                "FALLBACK_INEXACT_WORKMANAGER" -> "Scheduled via local notification fallback."
                else -> "Saved to Reminders."
            }
            return AssistantReply(
                text = "Reminder saved: \"${reminder.title}\" for ${reminder.dueLabel}. $scheduleNote",
                actionHint = ACTION_OPEN_VAULT,
                actionPayload = "reminders"
            )
        }

        parseFitnessCommand(text)?.let { (metric, value, unit) ->
            if (!state.isModuleActiveWithPermission("fitness")) {
                // With fitness off nothing is logged. The payload keeps the parsed values, for
                // example "steps|8000.0|steps", because the Double prints with its decimal.
                return AssistantReply(
                    text = "The Fitness module is currently turned off. Enable Fitness in Vault Modules to log $metric locally.",
                    actionHint = ACTION_ENABLE_FITNESS,
                    actionPayload = "$metric|$value|$unit"
                )
            }
            val log = repo.addFitnessLog(metric, value, unit)
            // Reads repo.state.value again instead of the snapshot from the top, which was taken
            // before the new log; it sums logs with the same metric and date.
            val todayTotal = repo.state.value.fitnessLogs
                .filter { it.metric == log.metric && it.dateIso == log.dateIso }
                .sumOf { it.value }
            return AssistantReply(
                text = "Logged ${formatNumber(log.value)} ${log.unit} (${log.metric}). Today's total: ${formatNumber(todayTotal)} ${log.unit}.",
                actionHint = ACTION_OPEN_VAULT,
                actionPayload = "goals"
            )
        }

        // Goals created from chat always get category "Personal"; title, target and unit come from
        // parseGoalCommand.
        parseGoalCommand(text)?.let { (title, target, unit) ->
            val goal = repo.addGoal(title, "Personal", target, unit)
            return AssistantReply(
                text = "Goal added: \"${goal.title}\" (target ${formatNumber(goal.targetValue)} ${goal.unit}).",
                actionHint = ACTION_OPEN_VAULT,
                actionPayload = "goals"
            )
        }

        // An empty title is passed, and the reply shows whatever title the returned note carries.
        parseNoteCommand(text)?.let { body ->
            val note = repo.addNote("", body, "quick")
            // secretWarning on the returned note selects the warning text.
            val replyText = if (note.secretWarning) {
                "Saved note \"${note.title}\". A secret-like credential pattern was detected, so it is excluded from external sharing and AI context. Lock it as Secret in Vault."
            } else {
                "Saved note \"${note.title}\" to your local Vault."
            }
            return AssistantReply(
                text = replyText,
                actionHint = ACTION_OPEN_VAULT,
                actionPayload = "notes"
            )
        }

        // The draft is built in memory and returned both in the text and as the SEND_INTENT
        // payload; this branch writes nothing to the repository.
        parseDraftIntroCommand(text, state.people)?.let { (targetName, person, topic) ->
            val draft = buildIntroDraft(
                profile = state.profile,
                targetName = targetName,
                person = person,
                topic = topic
            )
            val handoffNote = if (person != null) {
                "Draft ready for ${person.name} (${person.role}, ${person.company}). " +
                    "Tap Send via Phone App to hand off — MEU never sends without your tap."
            } else {
                "Draft ready for $targetName. Tap Send via Phone App to hand off."
            }
            return AssistantReply(
                text = "$handoffNote\n\n\"$draft\"",
                actionHint = ACTION_SEND_INTENT,
                actionPayload = draft
            )
        }

        if (lower.contains("who should i meet") || lower.contains("quake") ||
            lower.startsWith("find someone") || lower.startsWith("find a ") ||
            lower.contains("best match") || lower.contains("recommend someone")
        ) {
            val queryHint = extractQueryAfterKeywords(text, listOf("for ", "about ", "with ", "find a "))
            val top = rankQuakeMatches(state, queryHint).take(3)
            // Empty only when there are no unblocked people at all, since ranking falls back from
            // the event to everyone.
            if (top.isEmpty()) {
                return AssistantReply(
                    text = "No attendees are listed in your active event yet. Add contacts or create an event in People to run Quake.",
                    actionHint = ACTION_OPEN_PEOPLE
                )
            }
            // Scores become whole percents; 0.538 rounds to 54.
            val list = top.mapIndexed { index, match ->
                val percent = (match.score * 100).roundToInt()
                "${index + 1}. ${match.person.name} (${match.person.company}) · $percent% · ${match.reason}"
            }.joinToString("\n")
            val eventName = state.activeEvent?.name ?: "your network"
            return AssistantReply(
                text = "Top Quake matches in $eventName:\n$list",
                actionHint = ACTION_OPEN_PEOPLE
            )
        }

        if (lower.startsWith("search notes") || lower.startsWith("find note") || lower.startsWith("lookup note")) {
            // Strips the command words: "search notes for budget" leaves "budget" and "find note
            // about trip" leaves "trip". The startsWith test above ensures one of these prefixes
            // is there.
            val queryText = text
                .replace(Regex("(?i)^(search notes( for)?|find notes?( for| about)?|lookup notes?( for)?)\\s*"), "")
                .trim()
            // Same exclusion as compileSystemPrompt: notes marked isSecret or secretWarning are
            // never searched or shown.
            val safeNotes = state.notes.filter { !it.isSecret && !it.secretWarning }
            // A blank query lists the first four visible notes. Otherwise it does a
            // case-insensitive substring match over title, body and tags, capped at four results,
            // with each body cut to 80 characters.
            val matches = if (queryText.isBlank()) {
                safeNotes.take(4)
            } else {
                safeNotes.filter { note ->
                    val hay = "${note.title} ${note.body} ${note.tags}"
                    hay.contains(queryText, ignoreCase = true)
                }.take(4)
            }
            val reply = if (matches.isEmpty()) {
                "No non-secret notes matched \"$queryText\"."
            } else {
                "Found ${matches.size} note(s):\n" + matches.joinToString("\n") { "${it.title}: ${it.body.take(80)}" }
            }
            return AssistantReply(text = reply, actionHint = ACTION_OPEN_VAULT, actionPayload = "notes")
        }

        if (lower.contains("brief") || lower.contains("what's on") || lower.contains("whats on") ||
            lower.contains("my day") || lower.contains("my goals") || lower.contains("summary")
        ) {
            return AssistantReply(text = buildVaultBrief(state))
        }

        // The only null return; it lets processMessage hand general text to the remote engine.
        if (preferRemoteForGeneral) return null

        // Last resort: the brief plus example commands, so a turn with remote disabled always gets
        // an answer.
        return AssistantReply(
            text = buildVaultBrief(state) +
                "\n\nYou can also ask me to: \"remind me to ...\", \"note ...\", \"log 8000 steps\", " +
                "\"who should I meet?\", or \"draft intro to <name>\"."
        )
    }

    /**
     * Appends the user's trimmed text before any processing, then the assistant reply, and returns
     * the stored reply message. When a remote engine is configured, parser and keyword matches
     * still stay local and only unmatched text goes remote.
     */
    suspend fun processMessage(userText: String, repo: MeuRepository): ChatMessageEntity {
        val text = userText.trim()
        repo.appendChatMessage(isUser = true, text = text)

        val localReply = executeLocalTurn(text, repo, preferRemoteForGeneral = isRemoteConfigured(repo.state.value.settings))
        if (localReply != null) {
            return repo.appendChatMessage(
                isUser = false,
                text = localReply.text,
                actionHint = localReply.actionHint,
                actionPayload = localReply.actionPayload
            )
        }

        val remote = withContext(Dispatchers.IO) {
            processMessageRemoteReply(text, repo)
        }
        // A null remote result reruns executeLocalTurn with remote disabled. Branch choice depends
        // only on the text, and the first pass matched no branch, so this pass reaches the final
        // fallback, which never returns null; that is why the !! holds.
        val reply = remote ?: executeLocalTurn(text, repo, preferRemoteForGeneral = false)!!.let { local ->
            local.copy(text = local.text + "\n\n(Answered locally — configured remote engine was unreachable.)")
        }
        return repo.appendChatMessage(
            isUser = false,
            text = reply.text,
            actionHint = reply.actionHint,
            actionPayload = reply.actionPayload
        )
    }

    /**
     * Key-based providers need a non-blank API key and meu_cloud needs a URL; any other provider
     * value means local only. It checks presence only, not that the remote answers.
     */
    fun isRemoteConfigured(settings: AppSettings): Boolean = when (settings.llmProvider) {
        "openai", "anthropic", "gemini" -> settings.llmApiKey.isNotBlank()
        "meu_cloud" -> settings.cloudUrl.isNotBlank()
        else -> false
    }

    suspend fun pingCloudHealth(rawUrl: String): CloudPingResult = withContext(Dispatchers.IO) {
        // removeSuffix drops one trailing slash, so a base ending in "/" still yields a single
        // slash before "health".
        val base = rawUrl.trim().removeSuffix("/")
        if (base.isBlank()) {
            return@withContext CloudPingResult(false, 0, "No MEU Cloud URL saved.")
        }
        // Any exception, such as a malformed URL, refused connection or timeout, becomes a failed
        // result with code 0 and the exception message.
        runCatching {
            val connection = (URL("$base/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4500
                readTimeout = 6500
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            val body = try {
                // Non-2xx responses are read from errorStream, which may be null; read failures
                // just give an empty body.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            } catch (_: Throwable) {
                ""
            }
            connection.disconnect()
            if (code !in 200..299) {
                CloudPingResult(false, code, "Health check HTTP $code.")
            } else {
                // A missing status reads as "ok". The database check is a literal substring test
                // for "database":true with zero or one space after the colon.
                val status = extractJsonField(body, "status") ?: "ok"
                val dbOk = body.contains("\"database\":true", ignoreCase = true) ||
                    body.contains("\"database\": true", ignoreCase = true)
                // extractJsonField returns only string values, so this suffix appears only when
                // configured_providers is a JSON string; an array leaves it empty.
                val providers = extractJsonField(body, "configured_providers")?.let { " Providers: $it." } ?: ""
                val readiness = if (dbOk) "DB connected." else "DB not verified — check MEU_ADMIN_TOKEN."
                CloudPingResult(true, code, "Reachable · $status. $readiness$providers")
            }
        }.getOrElse { error ->
            CloudPingResult(false, 0, error.message ?: "Could not reach MEU Cloud.")
        }
    }

    // Any failure of the remote provider yields null so the caller can answer locally.
    internal fun callRemoteLlm(userText: String, state: MeuVaultState): AssistantReply? {
        // The prompt is rebuilt from the passed state on every call, so changes to layers or vault
        // content apply to the next request.
        val settings = state.settings
        val system = compileSystemPrompt(state)
        // Exceptions from URL parsing, connecting or reading end up here and become null; non-2xx
        // statuses and missing reply fields already give null inside each provider call.
        return try {
            when (settings.llmProvider) {
                "anthropic" -> callAnthropic(settings, system, userText)
                "gemini" -> callGemini(settings, system, userText)
                "openai" -> callOpenAiCompatible(settings, system, userText)
                "meu_cloud" -> callMeuCloud(settings.cloudUrl, system, userText)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun callOpenAiCompatible(settings: AppSettings, system: String, userText: String): AssistantReply? {
        // cloudUrl is used as the endpoint only when it contains "/chat/completions"; otherwise
        // the fixed default endpoint is used. A blank model falls back to a default name.
        val endpoint = if (settings.cloudUrl.isNotBlank() && settings.cloudUrl.contains("/chat/completions")) {
            settings.cloudUrl.trim()
        } else {
            "https://api.openai.com/v1/chat/completions"
        }
        // The messages array is joined by hand from two MeuJson.obj objects, system then user,
        // with string values passed through MeuJson.quote.
        val body = MeuJson.obj(
            "model" to MeuJson.quote(settings.llmModel.ifBlank { "gpt-4o-mini" }),
            "messages" to "[" +
                MeuJson.obj("role" to MeuJson.quote("system"), "content" to MeuJson.quote(system)) + "," +
                MeuJson.obj("role" to MeuJson.quote("user"), "content" to MeuJson.quote(userText)) +
                "]"
        )
        val (status, response) = postJson(endpoint, body, mapOf("Authorization" to "Bearer ${settings.llmApiKey}"))
        if (status !in 200..299) return null
        // Takes the first "content" string anywhere in the response, since extractJsonField scans
        // text rather than parsing structure.
        val content = extractJsonField(response, "content") ?: return null
        return AssistantReply(content.trim(), usedRemoteEngine = true)
    }

    private fun callAnthropic(settings: AppSettings, system: String, userText: String): AssistantReply? {
        // This provider gets the system prompt as a top-level field and the user text as the only
        // message; the reply is the first "text" string in the response.
        val body = MeuJson.obj(
            "model" to MeuJson.quote(settings.llmModel.ifBlank { "claude-3-5-haiku-latest" }),
            "max_tokens" to "512",
            "system" to MeuJson.quote(system),
            "messages" to "[" + MeuJson.obj("role" to MeuJson.quote("user"), "content" to MeuJson.quote(userText)) + "]"
        )
        val (status, response) = postJson(
            "https://api.anthropic.com/v1/messages",
            body,
            mapOf("x-api-key" to settings.llmApiKey, "anthropic-version" to "2023-06-01")
        )
        if (status !in 200..299) return null
        val text = extractJsonField(response, "text") ?: return null
        return AssistantReply(text.trim(), usedRemoteEngine = true)
    }

    private fun callGemini(settings: AppSettings, system: String, userText: String): AssistantReply? {
        // No separate system field is sent, so the system prompt and user text are merged into one
        // text part. The API key goes in the query string, which is why the headers map is empty.
        val model = settings.llmModel.ifBlank { "gemini-2.0-flash" }
        val endpoint = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=${settings.llmApiKey}"
        val promptText = "$system\n\nUser request:\n$userText"
        val body = MeuJson.obj(
            "contents" to "[" + MeuJson.obj(
                "parts" to "[" + MeuJson.obj("text" to MeuJson.quote(promptText)) + "]"
            ) + "]"
        )
        val (status, response) = postJson(endpoint, body, emptyMap())
        if (status !in 200..299) return null
        val content = extractJsonField(response, "text") ?: return null
        return AssistantReply(content.trim(), usedRemoteEngine = true)
    }

    private fun callMeuCloud(baseUrl: String, system: String, userText: String): AssistantReply? {
        // trimEnd removes every trailing slash, so the chat path is joined with exactly one.
        val base = baseUrl.trim().trimEnd('/')
        val endpoint = "$base/api/v1/chat"
        val body = MeuJson.obj(
            "message" to MeuJson.quote(userText),
            "system_prompt" to MeuJson.quote(system),
            "use_cloud_model" to "true",
            "untrusted_context" to "[]"
        )
        val (status, response) = postJson(endpoint, body, emptyMap())
        if (status !in 200..299) return null
        // Reply keys are tried in this order and the first string found wins; if none is found the
        // result is null.
        val text = extractJsonField(response, "reply_text")
            ?: extractJsonField(response, "reply")
            ?: extractJsonField(response, "assistant_reply")
            ?: extractJsonField(response, "text")
            ?: extractJsonField(response, "content")
            ?: return null
        return AssistantReply(text.trim(), usedRemoteEngine = true)
    }

    /**
     * Sends a JSON POST and returns the status code with the response body as text, read from
     * errorStream for non-2xx codes. Caller headers are set after the defaults, so a header with
     * the same name replaces the default. Exceptions from connecting or writing are not caught
     * here; callRemoteLlm catches them.
     */
    private fun postJson(url: String, jsonBody: String, headers: Map<String, String>): Pair<Int, String> {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 6000
            readTimeout = 12000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }
        // The body must be written before responseCode is read, because reading the response
        // completes the request.
        connection.outputStream.use { output ->
            output.write(jsonBody.toByteArray(Charsets.UTF_8))
        }
        val status = connection.responseCode
        val body = try {
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        } catch (_: Throwable) {
            ""
        }
        connection.disconnect()
        return status to body
    }

    // Returns the reminder title, a due label and the due time in epoch millis.
    internal fun parseReminderCommand(raw: String): Triple<String, String, Long>? {
        // Accepts an optional "please", then "remind me" with optional "to", or "add"/"set" with
        // optional "a" and "reminder" followed by "to" or ":". Everything after that is the raw
        // title, so "add reminder buy milk" does not match.
        val pattern = Regex(
            "(?i)^(?:please\\s+)?(?:remind\\s+me\\s+(?:to\\s+)?|add\\s+(?:a\\s+)?reminder(?:\\s+to|\\s*:)\\s*|set\\s+(?:a\\s+)?reminder(?:\\s+to|\\s*:)\\s*)(.+)$"
        )
        val match = pattern.find(raw.trim()) ?: return null
        var title = match.groupValues[1].trim()
        if (title.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Default when no time phrase is found: one hour from now, labelled "Today · in 1 hour".
        var dueAt = now + 3_600_000L
        // All four phrases are searched, but the when below takes minutes first, then hours, then
        // tomorrow, then clock time. Only the chosen phrase is removed from the title, except that
        // the tomorrow case also removes the clock time.
        val hours = Regex("(?i)\\bin\\s+(\\d+)\\s*(?:h|hr|hrs|hour|hours)\\b").find(title)
        val minutes = Regex("(?i)\\bin\\s+(\\d+)\\s*(?:m|min|mins|minute|minutes)\\b").find(title)
        val time = Regex("(?i)\\bat\\s+(\\d{1,2}(?::\\d{2})?(?:\\s*[ap]m)?)\\b").find(title)
        val tomorrow = Regex("(?i)\\btomorrow\\b").find(title)
        val due = when {
            minutes != null -> {
                // Minutes are clamped to 1..1440; the 30 applies only when the digits overflow a
                // Long. Example: "stretch in 90 min" gives title "stretch", label "90 min" and a
                // due time of now + 5,400,000 ms.
                val n = minutes.groupValues[1].toLongOrNull()?.coerceIn(1, 1440) ?: 30L
                dueAt = now + n * 60_000L
                title = title.removeRange(minutes.range).trim()
                "$n min"
            }
            hours != null -> {
                // Hours are clamped to 1..72, so "in 100 hours" is due in 72 h and labelled "72
                // h".
                val n = hours.groupValues[1].toLongOrNull()?.coerceIn(1, 72) ?: 1L
                dueAt = now + n * 3_600_000L
                title = title.removeRange(hours.range).trim()
                "$n h"
            }
            tomorrow != null -> {
                // Example: title "call back tomorrow at 7pm" becomes "call back", due the next day
                // at 19:00, labelled "Tomorrow · 7pm". Without an "at" time the reminder is due at
                // 09:00 the next day.
                dueAt = dueAtClock(now, 1, time?.groupValues?.get(1) ?: "09:00")
                title = title.replace(Regex("(?i)\\btomorrow\\b"), "").trim()
                time?.let { title = title.replace(it.value, "").trim() }
                time?.let { "Tomorrow · ${it.groupValues[1]}" } ?: "Tomorrow · 09:00"
            }
            time != null -> {
                // A clock time without "tomorrow" is set on today's date, for example "at 17:30".
                dueAt = dueAtClock(now, 0, time.groupValues[1])
                title = title.removeRange(time.range).trim()
                "Today · ${time.groupValues[1]}"
            }
            else -> "Today · in 1 hour"
        }
        // Trailing spaces, commas, periods and hyphens left by the removals are trimmed. If
        // nothing remains, the whole captured text is used, so "remind me in 5 min" keeps "in 5
        // min" as its title.
        val cleaned = title.trimEnd(' ', ',', '.', '-').ifBlank { match.groupValues[1].trim() }
        return Triple(cleaned, due, dueAt)
    }

    /** [clock] ("7:30", "5pm", "09:00") on the day [days] after [now]'s, in the phone's time zone. */
    private fun dueAtClock(now: Long, days: Int, clock: String): Long {
        // The !! relies on callers passing "09:00" or the time-regex capture, which always starts
        // with digits. With am/pm the hour is h % 12, plus 12 for pm: "12am" → 0, "12pm" → 12,
        // "5pm" → 17. Without am/pm the hour is used as written, and a missing minute part means
        // 0.
        val (h, m, half) = Regex("(?i)(\\d{1,2})(?::(\\d{2}))?\\s*([ap]m)?").find(clock)!!.destructured
        val hour = if (half.isEmpty()) h.toInt() else h.toInt() % 12 + if (half.equals("pm", true)) 12 else 0
        return Calendar.getInstance().apply {
            timeInMillis = now
            // The day is added before the fields are set, so the date moves first and the clock
            // time is then fixed on that date.
            add(Calendar.DAY_OF_YEAR, days)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, m.toIntOrNull() ?: 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Patterns are tried in the order steps, workout minutes, water, sleep, each anchored at the
     * start with an optional verb; the first match wins and null means none matched. Example:
     * "walked 8,500 steps" gives (steps, 8500.0, steps) once the commas are removed.
     */
    internal fun parseFitnessCommand(raw: String): Triple<String, Double, String>? {
        val text = raw.trim()
        val steps = Regex("(?i)^(?:log|walked|did|add)?\\s*(\\d+(?:,\\d+)*(?:\\.\\d+)?)\\s*steps\\b").find(text)
        if (steps != null) {
            val value = steps.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
            return Triple("steps", value, "steps")
        }
        // Minutes count as a workout only when followed by an activity word, so "30 min run" gives
        // (workout, 30.0, min).
        val minutes = Regex("(?i)^(?:log|did|add)?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:min|mins|minutes)\\s*(?:of\\s+)?(?:workout|run|gym|training|walk|exercise)\\b").find(text)
        if (minutes != null) {
            val value = minutes.groupValues[1].toDoubleOrNull() ?: return null
            return Triple("workout", value, "min")
        }
        val water = Regex("(?i)^(?:log|drank|add)?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:l|liters|litres|ml)\\s*(?:of\\s+)?water\\b").find(text)
        if (water != null) {
            val amount = water.groupValues[1].toDoubleOrNull() ?: return null
            // Milliliters are detected by "ml" in the lowercased match and converted, so "250 ml
            // water" stores 0.25 L and "1.5 l water" stores 1.5.
            val unit = water.value.lowercase(Locale.ROOT)
            val liters = if (unit.contains("ml")) amount / 1000.0 else amount
            return Triple("water", liters, "L")
        }
        // The word "sleep" is required after the unit, so "slept 7.5 hours" alone does not match.
        val sleep = Regex("(?i)^(?:log|slept|add)?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:h|hr|hrs|hours)\\s*(?:of\\s+)?sleep\\b").find(text)
        if (sleep != null) {
            val hours = sleep.groupValues[1].toDoubleOrNull() ?: return null
            return Triple("sleep", hours, "h")
        }
        return null
    }

    internal fun parseGoalCommand(raw: String): Triple<String, Double, String>? {
        // Example: "add goal: read 12 books" gives title "read 12 books", target 12.0 and unit
        // "books"; the title keeps the number text.
        val match = Regex("(?i)^(?:add|new|set|create)\\s+(?:a\\s+)?goal[:\\s]+(.+)$").find(raw.trim()) ?: return null
        val title = match.groupValues[1].trim()
        if (title.isEmpty()) return null
        // The first number followed by letters sets target and unit. "run daily 5" has none, so
        // that goal defaults to 10 "sessions".
        val targetMatch = Regex("(\\d+(?:\\.\\d+)?)\\s*([A-Za-z]+)").find(title)
        val target = targetMatch?.groupValues?.get(1)?.toDoubleOrNull() ?: 10.0
        val unit = targetMatch?.groupValues?.get(2) ?: "sessions"
        return Triple(title, target, unit)
    }

    internal fun parseNoteCommand(raw: String): String? {
        // The command words must be followed by ":" or whitespace, so "note: buy milk" gives "buy
        // milk" while "notes buy milk" does not match.
        val match = Regex("(?i)^(?:save\\s+(?:a\\s+)?note|add\\s+(?:a\\s+)?note|note|remember\\s+that|jot\\s+down)[:\\s]+(.+)$")
            .find(raw.trim()) ?: return null
        val body = match.groupValues[1].trim()
        return body.takeIf { it.isNotEmpty() }
    }

    internal fun parseDraftIntroCommand(raw: String, people: List<PersonEntity>): Triple<String, PersonEntity?, String>? {
        // The name starts with a letter and runs 2 to 37 letters, spaces, periods, apostrophes or
        // hyphens. It is matched lazily, so a trailing "about", "re", "regarding" or "for" phrase
        // becomes the topic: "draft intro to Sam about the demo" gives "Sam" and "the demo". With
        // no topic phrase the whole remainder must fit the name limit.
        val pattern = Regex(
            "(?i)^(?:draft\\s+(?:an?\\s+)?(?:intro|message|note)|message|write\\s+to|intro\\s+for)\\s+(?:to\\s+|for\\s+)?([A-Za-z][A-Za-z\\s.'-]{1,36}?)(?:\\s+(?:about|re|regarding|for)\\s+(.+))?$"
        )
        val match = pattern.find(raw.trim()) ?: return null
        var targetName = match.groupValues[1].trim()
        // An unmatched topic group yields an empty string, not null.
        val topic = match.groupValues[2].trim()
        // Picks the first contact in list order whose name equals the typed text, starts with it,
        // or has a space-separated word equal to it, all ignoring case; a match replaces the typed
        // name with the stored full name.
        val person = people.firstOrNull { candidate ->
            candidate.name.equals(targetName, ignoreCase = true) ||
                candidate.name.lowercase(Locale.ROOT).startsWith(targetName.lowercase(Locale.ROOT)) ||
                candidate.name.split(' ').any { token -> token.equals(targetName, ignoreCase = true) }
        }
        if (person != null) targetName = person.name
        return Triple(targetName, person, topic)
    }

    /**
     * Greets the first word of targetName and introduces the user with whichever of name, role and
     * company are non-blank, joined by commas. The hook prefers the topic, then the contact's
     * first offering item, then the user's first lookingFor item, and otherwise uses "to trade
     * notes".
     */
    fun buildIntroDraft(profile: UserProfile, targetName: String, person: PersonEntity?, topic: String = ""): String {
        val first = targetName.substringBefore(' ').ifBlank { targetName }
        val context = buildList {
            if (profile.name.isNotBlank()) add(profile.name)
            if (profile.role.isNotBlank()) add(profile.role)
            if (profile.company.isNotBlank()) add(profile.company)
        }.joinToString(", ")
        val hook = when {
            topic.isNotBlank() -> "about $topic"
            person != null && person.offering.isNotBlank() -> "around ${person.offering.split(',').first().trim()}"
            profile.lookingFor.isNotBlank() -> "around ${profile.lookingFor.split(',').first().trim()}"
            else -> "to trade notes"
        }
        val whereToMeet = if (person != null && person.zone.isNotBlank()) " I can stop by ${person.zone}." else ""
        return "$first, this is $context. Would love to connect for five minutes $hook.$whereToMeet"
    }

    /**
     * The reminder shown is the first open one in list order, not the earliest due, and the goal
     * shown is the first in the list.
     */
    fun buildVaultBrief(state: MeuVaultState): String {
        val reminders = state.reminders.filter { !it.completed }
        val activeEvent = state.activeEvent
        // Contacts are ranked even without an active event, but the top match is shown only while
        // an event is active.
        val matches = rankQuakeMatches(state).take(2)
        // Today's date comes from MeuRepository.todayIso(); the steps line appears only when the
        // fitness module is active and the sum is above zero.
        val stepsToday = state.fitnessLogs
            .filter { it.metric == "steps" && it.dateIso == MeuRepository.todayIso() }
            .sumOf { it.value }
        return buildString {
            append("${state.profile.firstName}, here is your local vault status.")
            if (reminders.isNotEmpty()) {
                append("\n• Next reminder: ${reminders.first().title} (${reminders.first().dueLabel})")
                if (reminders.size > 1) append(" · ${reminders.size} open in total.")
            } else {
                append("\n• No open reminders.")
            }
            if (activeEvent != null) {
                val top = matches.firstOrNull()
                if (top != null) {
                    append("\n• ${activeEvent.name}: ${top.person.name} (${top.person.company}) · ${(top.score * 100).roundToInt()}% · ${top.person.zone}.")
                } else {
                    append("\n• Active event: ${activeEvent.name} at ${activeEvent.venue}.")
                }
            }
            if (state.goals.isNotEmpty()) {
                val g = state.goals.first()
                append("\n• Top goal: ${g.title} (${formatNumber(g.currentValue)}/${formatNumber(g.targetValue)} ${g.unit}).")
            }
            if (state.isModuleActiveWithPermission("fitness") && stepsToday > 0) {
                append("\n• Fitness today: ${formatNumber(stepsToday)} steps logged.")
            }
            // This count excludes only isSecret notes, so notes that have only secretWarning are
            // included.
            val safeCount = state.notes.count { !it.isSecret }
            append("\n• Vault holds $safeCount note(s) and ${state.people.count { !it.blocked }} contact(s).")
        }
    }

    // Markers are matched case-insensitively; the returned tail keeps the original casing.
    private fun extractQueryAfterKeywords(raw: String, markers: List<String>): String? {
        // With the Quake markers, "find a mentor about design?" has no "for ", so "about " wins
        // and the tail, with the question mark trimmed, is "design".
        val lower = raw.lowercase(Locale.US)
        for (marker in markers) {
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                val tail = raw.substring(idx + marker.length).trim().trimEnd('?', '.', '!')
                if (tail.isNotBlank()) return tail
            }
        }
        return null
    }

    /**
     * Lowercases, splits on anything that is not a letter or digit, and drops words shorter than
     * three characters and the listed stop words; "UX/UI design, AI" yields only {design}.
     */
    private fun tokenize(text: String): Set<String> {
        val stop = setOf("the", "and", "for", "with", "from", "that", "this", "into", "your", "our", "are", "you")
        return text.lowercase(Locale.US)
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map(String::trim)
            .filter { it.length >= 3 && it !in stop }
            .toSet()
    }

    /**
     * Keeps each word of a that equals a word of b or is a prefix of one, or has one as its
     * prefix, so "design" matches "designer"; the result follows the order of a. An empty set on
     * either side gives an empty list.
     */
    private fun overlapTokens(a: Set<String>, b: Set<String>): List<String> {
        if (a.isEmpty() || b.isEmpty()) return emptyList()
        return a.filter { token ->
            token in b || b.any { other -> other.startsWith(token) || token.startsWith(other) }
        }.distinct()
    }

    /**
     * Whole values print without decimals (8000.0 → "8000"); others get one decimal with a US dot,
     * for example 7.46 → "7.5".
     */
    private fun formatNumber(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.1f", value)

    // Reads the first string value stored under the given key, unescaping standard JSON escapes.
    internal fun extractJsonField(json: String, field: String): String? {
        // Finds the first occurrence of the quoted name anywhere in the text, ignoring nesting,
        // then the next colon. Only a string value is read: whitespace is skipped, anything other
        // than an opening quote gives null, and a string with no closing quote also gives null.
        val marker = "\"$field\""
        val start = json.indexOf(marker)
        if (start < 0) return null
        val colon = json.indexOf(':', start + marker.length)
        if (colon < 0) return null
        var i = colon + 1
        while (i < json.length && json[i].isWhitespace()) i++
        if (i >= json.length || json[i] != '"') return null
        i++
        val builder = StringBuilder()
        while (i < json.length) {
            val c = json[i]
            if (c == '\\' && i + 1 < json.length) {
                when (val next = json[i + 1]) {
                    '"' -> builder.append('"')
                    '\\' -> builder.append('\\')
                    'n' -> builder.append('\n')
                    'r' -> builder.append('\r')
                    't' -> builder.append('\t')
                    '/' -> builder.append('/')
                    'u' -> {
                        if (i + 5 < json.length) {
                            val hex = json.substring(i + 2, i + 6)
                            val code = hex.toIntOrNull(16)
                            if (code != null) {
                                builder.append(code.toChar())
                                i += 6
                            } else {
                                i += 2
                            }
                        } else {
                            i += 2
                        }
                        continue
                    }
                    else -> builder.append(next)
                }
                i += 2
            } else if (c == '"') {
                return builder.toString()
            } else {
                builder.append(c)
                i += 1
            }
        }
        return null
    }
}
