/*
 * Keeps the app's vault data in one local SQLite database and serves it through MeuVaultStorage.
 * onCreate builds all twelve tables at the latest schema, while onUpgrade and onOpen add any
 * user_profile columns an older file lacks. loadSnapshot reads every table into a single
 * MeuVaultState, and the other methods each write one row or one table. Every storage method is
 * @Synchronized on this helper, so a snapshot read and a write made through the same instance
 * never interleave. Booleans are stored as 0/1 integers and read back with != 0, and most writes
 * are whole-row upserts keyed on a text id.
 */
package com.milezo.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.milezo.app.ui.theme.MeuThemeMode

/**
 * Gives SQLiteOpenHelper the application context instead of the caller's context, so the helper
 * never keeps a reference to a shorter-lived context. DB_NAME and DB_VERSION in the companion pick
 * the file and schema version that decide whether onCreate or onUpgrade runs.
 */
class MeuDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION,
), MeuVaultStorage {

    /**
     * Runs only when the database file does not exist yet, and it creates the latest schema.
     * Because user_profile already has the six later columns here, ensureUserProfileColumns finds
     * nothing to add on a fresh install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // CHECK (id = 1) limits user_profile to one row. saveProfile always writes id 1 and
        // readProfile selects id = 1, so any other id would be rejected and never read.
        db.execSQL(
            """
            CREATE TABLE user_profile (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                name TEXT NOT NULL,
                role TEXT NOT NULL,
                company TEXT NOT NULL,
                handle TEXT NOT NULL,
                looking_for TEXT NOT NULL,
                offering TEXT NOT NULL,
                verified INTEGER NOT NULL DEFAULT 1,
                city TEXT NOT NULL DEFAULT '',
                bio TEXT NOT NULL DEFAULT '',
                account_id TEXT NOT NULL DEFAULT '',
                credential_id TEXT NOT NULL DEFAULT '',
                passkey_fingerprint TEXT NOT NULL DEFAULT '',
                profile_hash TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )
        // sort_order is the only ordering key readModules uses, so modules that share a sort_order
        // have no fixed order between them.
        db.execSQL(
            """
            CREATE TABLE modules (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                subtitle TEXT NOT NULL,
                permission_label TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 1,
                permission_granted INTEGER NOT NULL DEFAULT 1,
                sort_order INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // tags is one TEXT value, and this class stores and returns it unchanged without splitting
        // it.
        db.execSQL(
            """
            CREATE TABLE notes (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                body TEXT NOT NULL,
                kind TEXT NOT NULL,
                tags TEXT NOT NULL,
                is_secret INTEGER NOT NULL DEFAULT 0,
                secret_warning INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // due_label is display text only. readReminders sorts on the numeric due_epoch_ms, so both
        // values must be kept consistent by the caller.
        db.execSQL(
            """
            CREATE TABLE reminders (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                due_label TEXT NOT NULL,
                due_epoch_ms INTEGER NOT NULL,
                completed INTEGER NOT NULL DEFAULT 0,
                created_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // current_value and target_value are REAL columns, read and written as Double by readGoals
        // and upsertGoal.
        db.execSQL(
            """
            CREATE TABLE goals (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                category TEXT NOT NULL,
                current_value REAL NOT NULL,
                target_value REAL NOT NULL,
                unit TEXT NOT NULL,
                streak_days INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // date_iso is plain text. Sorting uses created_at_ms, so logs appear in the order they
        // were recorded, not by the date they describe.
        db.execSQL(
            """
            CREATE TABLE fitness_logs (
                id TEXT PRIMARY KEY,
                metric TEXT NOT NULL,
                value REAL NOT NULL,
                unit TEXT NOT NULL,
                date_iso TEXT NOT NULL,
                created_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The active flag is managed by setActiveCard, which leaves at most one card active.
        // upsertCard, however, writes whatever flag the entity carries.
        db.execSQL(
            """
            CREATE TABLE cards (
                id TEXT PRIMARY KEY,
                persona TEXT NOT NULL,
                full_name TEXT NOT NULL,
                role TEXT NOT NULL,
                company TEXT NOT NULL,
                handle TEXT NOT NULL,
                email TEXT NOT NULL,
                looking_for TEXT NOT NULL,
                offering TEXT NOT NULL,
                active INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // checked_in and active are independent flags. active is cleared and set by setActiveEvent
        // and also drives the first sort key in readEvents.
        db.execSQL(
            """
            CREATE TABLE events (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                venue TEXT NOT NULL,
                date_label TEXT NOT NULL,
                checked_in INTEGER NOT NULL DEFAULT 0,
                active INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // event_id has no foreign key, so deleteEvent removes only the event row and leaves its
        // people rows in place.
        db.execSQL(
            """
            CREATE TABLE people (
                id TEXT PRIMARY KEY,
                event_id TEXT NOT NULL,
                name TEXT NOT NULL,
                role TEXT NOT NULL,
                company TEXT NOT NULL,
                zone TEXT NOT NULL,
                met_at TEXT NOT NULL,
                verified INTEGER NOT NULL DEFAULT 0,
                looking_for TEXT NOT NULL,
                offering TEXT NOT NULL,
                private_notes TEXT NOT NULL,
                connected INTEGER NOT NULL DEFAULT 0,
                blocked INTEGER NOT NULL DEFAULT 0,
                nda_signed INTEGER NOT NULL DEFAULT 0,
                nda_id TEXT NOT NULL,
                nda_time TEXT NOT NULL
            )
            """.trimIndent()
        )
        // sort_order defines the order readPromptLayers returns layers in. enabled is stored and
        // returned as a flag and is not filtered on here.
        db.execSQL(
            """
            CREATE TABLE prompt_layers (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                scope TEXT NOT NULL,
                content TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 1,
                sort_order INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // action_hint and action_payload are NOT NULL, so a message with no action must still
        // carry a non-null string for both.
        db.execSQL(
            """
            CREATE TABLE chat_messages (
                id TEXT PRIMARY KEY,
                is_user INTEGER NOT NULL,
                text TEXT NOT NULL,
                action_hint TEXT NOT NULL,
                action_payload TEXT NOT NULL,
                created_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Holds every setting as a text key and text value. readSettings converts known keys into
        // AppSettings and ignores any others.
        db.execSQL(
            """
            CREATE TABLE app_settings (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Handles an upgrade from any older version the same way, by only adding the missing
     * user_profile columns. No other table is changed, so a schema change to any other table needs
     * new steps here and a higher DB_VERSION.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ensureUserProfileColumns(db)
    }

    /**
     * Runs on every open, after onCreate or onUpgrade, so the column top-up also happens when the
     * version number did not change. A read-only connection is skipped because ALTER TABLE cannot
     * run on it.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (!db.isReadOnly) {
            ensureUserProfileColumns(db)
        }
    }

    // Adds the profile columns that older schemas lack.
    private fun ensureUserProfileColumns(db: SQLiteDatabase) {
        val existing = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(user_profile)", null).use { cursor ->
            val nameIdx = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (nameIdx >= 0) {
                    existing += cursor.getString(nameIdx).lowercase()
                }
            }
        }
        // These definitions match the ones in onCreate. The '' default is needed because SQLite
        // only allows ADD COLUMN with NOT NULL when a non-null default is given, and existing rows
        // take that default.
        val additions = listOf(
            "city" to "TEXT NOT NULL DEFAULT ''",
            "bio" to "TEXT NOT NULL DEFAULT ''",
            "account_id" to "TEXT NOT NULL DEFAULT ''",
            "credential_id" to "TEXT NOT NULL DEFAULT ''",
            "passkey_fingerprint" to "TEXT NOT NULL DEFAULT ''",
            "profile_hash" to "TEXT NOT NULL DEFAULT ''",
        )
        // Example: a version-1 table ending at verified gets all six columns added in list order.
        // A table already holding city and bio gets only the remaining four, and a fresh table
        // gets none.
        additions.forEach { (column, type) ->
            if (column !in existing) {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN $column $type")
            }
        }
    }

    /**
     * Reads the tables one after another inside the instance lock, so writers going through this
     * helper wait until the whole snapshot is built. Each read helper closes its cursor through
     * use before the next one starts.
     */
    @Synchronized
    override fun loadSnapshot(): MeuVaultState {
        val db = readableDatabase
        val profile = readProfile(db)
        val modules = readModules(db)
        val notes = readNotes(db)
        val reminders = readReminders(db)
        val goals = readGoals(db)
        val fitnessLogs = readFitnessLogs(db)
        val cards = readCards(db)
        val events = readEvents(db)
        val people = readPeople(db)
        val promptLayers = readPromptLayers(db)
        val chat = readChatMessages(db)
        val settings = readSettings(db)
        return MeuVaultState(
            profile = profile,
            modules = modules,
            notes = notes,
            reminders = reminders,
            goals = goals,
            fitnessLogs = fitnessLogs,
            cards = cards,
            events = events,
            people = people,
            promptLayers = promptLayers,
            chatMessages = chat,
            settings = settings,
        )
    }

    /**
     * Returns UserProfile() defaults when the single row is missing, for example before the first
     * saveProfile. Cursor indices follow the SELECT column order, so adding a column means
     * changing both the SELECT list and the positions.
     */
    private fun readProfile(db: SQLiteDatabase): UserProfile {
        db.rawQuery(
            """
            SELECT name, role, company, handle, looking_for, offering, verified,
                   city, bio, account_id, credential_id, passkey_fingerprint, profile_hash
            FROM user_profile WHERE id = 1
            """.trimIndent(),
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return UserProfile()
            // orEmpty turns a null text value into an empty string, so a null column never reaches
            // UserProfile as null.
            return UserProfile(
                name = cursor.getString(0).orEmpty(),
                role = cursor.getString(1).orEmpty(),
                company = cursor.getString(2).orEmpty(),
                handle = cursor.getString(3).orEmpty(),
                lookingFor = cursor.getString(4).orEmpty(),
                offering = cursor.getString(5).orEmpty(),
                verified = cursor.getInt(6) != 0,
                city = cursor.getString(7).orEmpty(),
                bio = cursor.getString(8).orEmpty(),
                accountId = cursor.getString(9).orEmpty(),
                credentialId = cursor.getString(10).orEmpty(),
                passkeyFingerprint = cursor.getString(11).orEmpty(),
                profileHash = cursor.getString(12).orEmpty(),
            )
        }
    }

    /**
     * Returns modules in ascending sort_order, the same order saveModules callers are expected to
     * assign.
     */
    private fun readModules(db: SQLiteDatabase): List<MeuModule> {
        val list = mutableListOf<MeuModule>()
        db.rawQuery(
            "SELECT id, title, subtitle, permission_label, enabled, permission_granted, sort_order FROM modules ORDER BY sort_order ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Unlike readProfile, these getString calls do not use orEmpty. They rely on the
                // NOT NULL columns never holding null.
                list += MeuModule(
                    id = cursor.getString(0),
                    title = cursor.getString(1),
                    subtitle = cursor.getString(2),
                    permissionLabel = cursor.getString(3),
                    enabled = cursor.getInt(4) != 0,
                    permissionGranted = cursor.getInt(5) != 0,
                    sortOrder = cursor.getInt(6),
                )
            }
        }
        return list
    }

    /**
     * Returns notes newest first by updated_at_ms, so an upsert with a fresh timestamp moves a
     * note to the top.
     */
    private fun readNotes(db: SQLiteDatabase): List<NoteEntity> {
        val list = mutableListOf<NoteEntity>()
        db.rawQuery(
            "SELECT id, title, body, kind, tags, is_secret, secret_warning, updated_at_ms FROM notes ORDER BY updated_at_ms DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += NoteEntity(
                    id = cursor.getString(0),
                    title = cursor.getString(1),
                    body = cursor.getString(2),
                    kind = cursor.getString(3),
                    tags = cursor.getString(4),
                    isSecret = cursor.getInt(5) != 0,
                    secretWarning = cursor.getInt(6) != 0,
                    updatedAtMs = cursor.getLong(7),
                )
            }
        }
        return list
    }

    /**
     * Returns open reminders before completed ones, because 0 sorts before 1, and orders each
     * group by earliest due time. Example: an open reminder due at 500 comes before a completed
     * one due at 100.
     */
    private fun readReminders(db: SQLiteDatabase): List<ReminderEntity> {
        val list = mutableListOf<ReminderEntity>()
        db.rawQuery(
            "SELECT id, title, due_label, due_epoch_ms, completed, created_at_ms FROM reminders ORDER BY completed ASC, due_epoch_ms ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += ReminderEntity(
                    id = cursor.getString(0),
                    title = cursor.getString(1),
                    dueLabel = cursor.getString(2),
                    dueEpochMs = cursor.getLong(3),
                    completed = cursor.getInt(4) != 0,
                    createdAtMs = cursor.getLong(5),
                )
            }
        }
        return list
    }

    /**
     * Returns goals with the most recently updated first.
     */
    private fun readGoals(db: SQLiteDatabase): List<GoalEntity> {
        val list = mutableListOf<GoalEntity>()
        db.rawQuery(
            "SELECT id, title, category, current_value, target_value, unit, streak_days, updated_at_ms FROM goals ORDER BY updated_at_ms DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The REAL values come back as Double through getDouble, and streak_days comes
                // back as an Int.
                list += GoalEntity(
                    id = cursor.getString(0),
                    title = cursor.getString(1),
                    category = cursor.getString(2),
                    currentValue = cursor.getDouble(3),
                    targetValue = cursor.getDouble(4),
                    unit = cursor.getString(5),
                    streakDays = cursor.getInt(6),
                    updatedAtMs = cursor.getLong(7),
                )
            }
        }
        return list
    }

    /**
     * Returns fitness logs newest first by created_at_ms, not by date_iso.
     */
    private fun readFitnessLogs(db: SQLiteDatabase): List<FitnessLogEntity> {
        val list = mutableListOf<FitnessLogEntity>()
        db.rawQuery(
            "SELECT id, metric, value, unit, date_iso, created_at_ms FROM fitness_logs ORDER BY created_at_ms DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += FitnessLogEntity(
                    id = cursor.getString(0),
                    metric = cursor.getString(1),
                    value = cursor.getDouble(2),
                    unit = cursor.getString(3),
                    dateIso = cursor.getString(4),
                    createdAtMs = cursor.getLong(5),
                )
            }
        }
        return list
    }

    /**
     * Orders cards by their text id, so the order is lexical. For example, "10" sorts before "9".
     */
    private fun readCards(db: SQLiteDatabase): List<CardEntity> {
        val list = mutableListOf<CardEntity>()
        db.rawQuery(
            "SELECT id, persona, full_name, role, company, handle, email, looking_for, offering, active FROM cards ORDER BY id ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += CardEntity(
                    id = cursor.getString(0),
                    persona = cursor.getString(1),
                    fullName = cursor.getString(2),
                    role = cursor.getString(3),
                    company = cursor.getString(4),
                    handle = cursor.getString(5),
                    email = cursor.getString(6),
                    lookingFor = cursor.getString(7),
                    offering = cursor.getString(8),
                    active = cursor.getInt(9) != 0,
                )
            }
        }
        return list
    }

    /**
     * Puts the active event first, since 1 sorts before 0 in DESC order, and then orders the rest
     * by name.
     */
    private fun readEvents(db: SQLiteDatabase): List<EventEntity> {
        val list = mutableListOf<EventEntity>()
        db.rawQuery(
            "SELECT id, name, venue, date_label, checked_in, active FROM events ORDER BY active DESC, name ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += EventEntity(
                    id = cursor.getString(0),
                    name = cursor.getString(1),
                    venue = cursor.getString(2),
                    dateLabel = cursor.getString(3),
                    checkedIn = cursor.getInt(4) != 0,
                    active = cursor.getInt(5) != 0,
                )
            }
        }
        return list
    }

    /**
     * Returns every person across all events, ordered by name. Grouping by event_id is left to the
     * caller.
     */
    private fun readPeople(db: SQLiteDatabase): List<PersonEntity> {
        val list = mutableListOf<PersonEntity>()
        db.rawQuery(
            """
            SELECT id, event_id, name, role, company, zone, met_at, verified, looking_for,
                   offering, private_notes, connected, blocked, nda_signed, nda_id, nda_time
            FROM people ORDER BY name ASC
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += PersonEntity(
                    id = cursor.getString(0),
                    eventId = cursor.getString(1),
                    name = cursor.getString(2),
                    role = cursor.getString(3),
                    company = cursor.getString(4),
                    zone = cursor.getString(5),
                    metAt = cursor.getString(6),
                    verified = cursor.getInt(7) != 0,
                    lookingFor = cursor.getString(8),
                    offering = cursor.getString(9),
                    privateNotes = cursor.getString(10),
                    connected = cursor.getInt(11) != 0,
                    blocked = cursor.getInt(12) != 0,
                    ndaSigned = cursor.getInt(13) != 0,
                    ndaId = cursor.getString(14),
                    ndaTime = cursor.getString(15),
                )
            }
        }
        return list
    }

    /**
     * Returns all prompt layers, including disabled ones, in ascending sort_order.
     */
    private fun readPromptLayers(db: SQLiteDatabase): List<PromptLayerEntity> {
        val list = mutableListOf<PromptLayerEntity>()
        db.rawQuery(
            "SELECT id, name, scope, content, enabled, sort_order FROM prompt_layers ORDER BY sort_order ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += PromptLayerEntity(
                    id = cursor.getString(0),
                    name = cursor.getString(1),
                    scope = cursor.getString(2),
                    content = cursor.getString(3),
                    enabled = cursor.getInt(4) != 0,
                    sortOrder = cursor.getInt(5),
                )
            }
        }
        return list
    }

    /**
     * Returns messages oldest first, so the list reads in conversation order.
     */
    private fun readChatMessages(db: SQLiteDatabase): List<ChatMessageEntity> {
        val list = mutableListOf<ChatMessageEntity>()
        db.rawQuery(
            "SELECT id, is_user, text, action_hint, action_payload, created_at_ms FROM chat_messages ORDER BY created_at_ms ASC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += ChatMessageEntity(
                    id = cursor.getString(0),
                    isUser = cursor.getInt(1) != 0,
                    text = cursor.getString(2),
                    actionHint = cursor.getString(3),
                    actionPayload = cursor.getString(4),
                    createdAtMs = cursor.getLong(5),
                )
            }
        }
        return list
    }

    /**
     * Keys not present in app_settings fall back to defaults. The two flags are true only for the
     * exact string "true", so "1" or "TRUE" count as false. The theme value is passed as null when
     * absent. Stored key names differ from the field names, for example slack_workspace maps to
     * slackWorkspace, so renaming a key here leaves previously saved values unread.
     */
    private fun readSettings(db: SQLiteDatabase): AppSettings {
        // The app_settings primary key makes each key unique, so each key gets exactly one map
        // entry.
        val map = mutableMapOf<String, String>()
        db.rawQuery("SELECT key, value FROM app_settings", null).use { cursor ->
            while (cursor.moveToNext()) {
                map[cursor.getString(0)] = cursor.getString(1)
            }
        }
        // Only a missing key falls back to its default. A stored empty string is kept, so a saved
        // cloud_url of "" yields "" and not DEFAULT_MEU_CLOUD_URL.
        return AppSettings(
            theme = MeuThemeMode.fromWire(map["theme"]),
            onboardingDone = map["onboarding_done"] == "true",
            cloudUrl = map["cloud_url"] ?: DEFAULT_MEU_CLOUD_URL,
            llmProvider = map["llm_provider"] ?: "local",
            llmApiKey = map["llm_api_key"].orEmpty(),
            llmModel = map["llm_model"].orEmpty(),
            slackWorkspace = map["slack_workspace"].orEmpty(),
            telegramBotHandle = map["telegram_bot_handle"].orEmpty(),
            sessionToken = map["session_token"].orEmpty(),
            authenticated = map["authenticated"] == "true",
            lastCredentialId = map["last_credential_id"].orEmpty(),
        )
    }

    /**
     * Writes every profile column, so a UserProfile built with only some fields set overwrites the
     * others with whatever values it carries.
     */
    @Synchronized
    override fun saveProfile(profile: UserProfile) {
        val values = ContentValues().apply {
            put("id", 1)
            put("name", profile.name)
            put("role", profile.role)
            put("company", profile.company)
            put("handle", profile.handle)
            put("looking_for", profile.lookingFor)
            put("offering", profile.offering)
            put("verified", if (profile.verified) 1 else 0)
            put("city", profile.city)
            put("bio", profile.bio)
            put("account_id", profile.accountId)
            put("credential_id", profile.credentialId)
            put("passkey_fingerprint", profile.passkeyFingerprint)
            put("profile_hash", profile.profileHash)
        }
        // CONFLICT_REPLACE deletes the existing id 1 row and inserts the new one, which turns the
        // write into a single-row upsert.
        writableDatabase.insertWithOnConflict("user_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun saveModule(module: MeuModule) {
        val values = ContentValues().apply {
            put("id", module.id)
            put("title", module.title)
            put("subtitle", module.subtitle)
            put("permission_label", module.permissionLabel)
            put("enabled", if (module.enabled) 1 else 0)
            put("permission_granted", if (module.permissionGranted) 1 else 0)
            put("sort_order", module.sortOrder)
        }
        // Upserts by module id. An existing module is fully replaced, including its enabled,
        // permission_granted and sort_order values.
        writableDatabase.insertWithOnConflict("modules", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Saves the whole list as one transaction, so either every module is written or none is. The
     * nested saveModule call re-enters the same lock on the same thread and uses the same database
     * object, so it runs inside this transaction.
     */
    @Synchronized
    override fun saveModules(modules: List<MeuModule>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // An empty list commits an empty transaction and changes nothing.
            modules.forEach { saveModule(it) }
            db.setTransactionSuccessful()
        } finally {
            // If any saveModule throws before setTransactionSuccessful, endTransaction rolls back
            // the modules already written in this call.
            db.endTransaction()
        }
    }

    @Synchronized
    override fun upsertNote(note: NoteEntity) {
        val values = ContentValues().apply {
            put("id", note.id)
            put("title", note.title)
            put("body", note.body)
            put("kind", note.kind)
            put("tags", note.tags)
            put("is_secret", if (note.isSecret) 1 else 0)
            put("secret_warning", if (note.secretWarning) 1 else 0)
            put("updated_at_ms", note.updatedAtMs)
        }
        // Upserts by note id. The caller supplies updated_at_ms, which controls where the note
        // appears in readNotes.
        writableDatabase.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deleteNote(id: String) {
        // Deleting an id that does not exist removes nothing and does not throw.
        writableDatabase.delete("notes", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun upsertReminder(reminder: ReminderEntity) {
        val values = ContentValues().apply {
            put("id", reminder.id)
            put("title", reminder.title)
            put("due_label", reminder.dueLabel)
            put("due_epoch_ms", reminder.dueEpochMs)
            put("completed", if (reminder.completed) 1 else 0)
            put("created_at_ms", reminder.createdAtMs)
        }
        // Upserts by reminder id. Marking a reminder completed means saving it again with
        // completed set, which moves it after the open reminders in readReminders.
        writableDatabase.insertWithOnConflict("reminders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deleteReminder(id: String) {
        writableDatabase.delete("reminders", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun upsertGoal(goal: GoalEntity) {
        val values = ContentValues().apply {
            put("id", goal.id)
            put("title", goal.title)
            put("category", goal.category)
            put("current_value", goal.currentValue)
            put("target_value", goal.targetValue)
            put("unit", goal.unit)
            put("streak_days", goal.streakDays)
            put("updated_at_ms", goal.updatedAtMs)
        }
        // Upserts by goal id, replacing current_value, target_value and streak_days together with
        // the other fields.
        writableDatabase.insertWithOnConflict("goals", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deleteGoal(id: String) {
        writableDatabase.delete("goals", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun insertFitnessLog(log: FitnessLogEntity) {
        val values = ContentValues().apply {
            put("id", log.id)
            put("metric", log.metric)
            put("value", log.value)
            put("unit", log.unit)
            put("date_iso", log.dateIso)
            put("created_at_ms", log.createdAtMs)
        }
        // Uses REPLACE like the upserts, so inserting a log whose id already exists overwrites
        // that log instead of adding a second row.
        writableDatabase.insertWithOnConflict("fitness_logs", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deleteFitnessLog(id: String) {
        writableDatabase.delete("fitness_logs", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun upsertCard(card: CardEntity) {
        val values = ContentValues().apply {
            put("id", card.id)
            put("persona", card.persona)
            put("full_name", card.fullName)
            put("role", card.role)
            put("company", card.company)
            put("handle", card.handle)
            put("email", card.email)
            put("looking_for", card.lookingFor)
            put("offering", card.offering)
            put("active", if (card.active) 1 else 0)
        }
        // Writes the card's active flag as given, so a card saved with active set does not clear
        // the flag on other cards. Only setActiveCard does that.
        writableDatabase.insertWithOnConflict("cards", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Clears every card's flag and then sets it on the chosen one. Both updates commit together,
     * and an id that matches no card leaves every card inactive.
     */
    @Synchronized
    override fun setActiveCard(id: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Clearing must come first. In the other order, the row just set active would be
            // cleared again.
            db.execSQL("UPDATE cards SET active = 0")
            db.execSQL("UPDATE cards SET active = 1 WHERE id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    override fun upsertEvent(event: EventEntity) {
        val values = ContentValues().apply {
            put("id", event.id)
            put("name", event.name)
            put("venue", event.venue)
            put("date_label", event.dateLabel)
            put("checked_in", if (event.checkedIn) 1 else 0)
            put("active", if (event.active) 1 else 0)
        }
        // Like upsertCard, writes the event's active flag directly without touching other events.
        writableDatabase.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Same two-step pattern as setActiveCard applied to events. The single active event is what
     * readEvents puts at the top.
     */
    @Synchronized
    override fun setActiveEvent(id: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("UPDATE events SET active = 0")
            db.execSQL("UPDATE events SET active = 1 WHERE id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    override fun deleteEvent(id: String) {
        // Removes only the event row. People with this event_id remain in the people table.
        writableDatabase.delete("events", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun upsertPerson(person: PersonEntity) {
        val values = ContentValues().apply {
            put("id", person.id)
            put("event_id", person.eventId)
            put("name", person.name)
            put("role", person.role)
            put("company", person.company)
            put("zone", person.zone)
            put("met_at", person.metAt)
            put("verified", if (person.verified) 1 else 0)
            put("looking_for", person.lookingFor)
            put("offering", person.offering)
            put("private_notes", person.privateNotes)
            put("connected", if (person.connected) 1 else 0)
            put("blocked", if (person.blocked) 1 else 0)
            put("nda_signed", if (person.ndaSigned) 1 else 0)
            put("nda_id", person.ndaId)
            put("nda_time", person.ndaTime)
        }
        // Replaces the whole person row, so a flag change such as blocked or nda_signed must be
        // saved together with all the other current fields.
        writableDatabase.insertWithOnConflict("people", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deletePerson(id: String) {
        writableDatabase.delete("people", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun upsertPromptLayer(layer: PromptLayerEntity) {
        val values = ContentValues().apply {
            put("id", layer.id)
            put("name", layer.name)
            put("scope", layer.scope)
            put("content", layer.content)
            put("enabled", if (layer.enabled) 1 else 0)
            put("sort_order", layer.sortOrder)
        }
        // Upserts by layer id. Changing sort_order here changes the order readPromptLayers
        // returns.
        writableDatabase.insertWithOnConflict("prompt_layers", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun deletePromptLayer(id: String) {
        writableDatabase.delete("prompt_layers", "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun insertChatMessage(message: ChatMessageEntity) {
        val values = ContentValues().apply {
            put("id", message.id)
            put("is_user", if (message.isUser) 1 else 0)
            put("text", message.text)
            put("action_hint", message.actionHint)
            put("action_payload", message.actionPayload)
            put("created_at_ms", message.createdAtMs)
        }
        // REPLACE on id means re-sending a message with the same id overwrites it, and
        // created_at_ms still decides where it appears in the chat order.
        writableDatabase.insertWithOnConflict("chat_messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    override fun clearChatMessages() {
        // A null where clause deletes every row in chat_messages.
        writableDatabase.delete("chat_messages", null, null)
    }

    /**
     * Stores any key as a string. Flag keys must be saved as exactly "true" to read back as true
     * in readSettings, and key names must match the ones readSettings looks up.
     */
    @Synchronized
    override fun setSetting(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        writableDatabase.insertWithOnConflict("app_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        /**
         * Changing DB_NAME points the helper at a different file, and the data in the old file
         * would no longer be read.
         */
        const val DB_NAME = "meu_home_vault.db"
        /**
         * Raising DB_VERSION makes existing installs run onUpgrade once at their next open. New
         * installs go straight to onCreate.
         */
        const val DB_VERSION = 2
    }
}
