package com.milezo.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.adapters.AndroidAlarmBackend
import com.milezo.app.adapters.ContactPickerAdapter
import com.milezo.app.adapters.IntentDispatchStatus
import com.milezo.app.adapters.IntentHandoffPlanner
import com.milezo.app.adapters.SafeAlarmScheduler
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuReminderWorker
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.ReminderEntity
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    private lateinit var database: MeuDatabase
    private lateinit var repository: MeuRepository

    private val incomingShareFlow = MutableStateFlow("")
    private val toastMessageFlow = MutableStateFlow<String?>(null)

    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A cancelled pick, or a result without a URI, is ignored without any message.
            val contactUri = result.data?.data ?: return@registerForActivityResult
            importPickedContact(contactUri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The notification channel is created before the repository can schedule any reminder.
        MeuReminderWorker.ensureReminderChannel(this)

        database = MeuDatabase(this)
        repository = MeuRepository(
            storage = database,
            onReminderScheduled = { reminder ->
                scheduleLocalReminder(reminder)
            },
        )

        extractSharedText(intent)?.let { incomingShareFlow.value = it }

        setContent {
            MeuAppRoot(
                repository = repository,
                incomingShareFlow = incomingShareFlow,
                toastMessageFlow = toastMessageFlow,
                onHireFromContacts = { launchContactPicker() },
                onSendViaAndroidHandoff = { recipientLabel, text ->
                    handOffTextViaShareSheet(recipientLabel, text)
                },
                onSharePlainText = { title, text ->
                    sharePlainText(title, text)
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then see this newest intent instead of the one that first
        // created the activity.
        setIntent(intent)
        // Setting the same trimmed text as the current value does not re-emit, because StateFlow
        // skips equal values. Sharing an identical snippet twice in a row therefore reaches
        // collectors only once.
        extractSharedText(intent)?.let { incomingShareFlow.value = it }
    }

    private fun extractSharedText(intent: Intent?): String? {
        if (intent == null) return null
        // The MIME type must equal "text/plain" exactly. A type carrying parameters, such as a
        // charset, does not match.
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        // Whitespace-only or missing text yields null, so the share flow keeps its previous value.
        return intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun scheduleLocalReminder(reminder: ReminderEntity): AlarmScheduleOutcome {
        // Without an AlarmManager the reminder goes only to the inexact WorkManager path.
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager == null) {
            MeuReminderWorker.enqueueFallback(this, reminder)
            return AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER
        }
        val backend = AndroidAlarmBackend(
            alarmManager = alarmManager,
            launchIntentFactory = { triggerMs ->
                val launch = Intent(this, MainActivity::class.java).apply {
                    putExtra("meu_reminder_id", reminder.id)
                    putExtra("meu_reminder_trigger", triggerMs)
                }
                PendingIntent.getActivity(
                    this,
                    reminder.id.hashCode(),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            },
            onAlertTriggered = {
                MeuReminderWorker.enqueueFallback(this, reminder)
            }
        )
        val outcome = SafeAlarmScheduler(backend).scheduleReminder(reminder.dueEpochMs)
        // Exact alarms are backed by a WorkManager fallback as well.
        if (outcome == AlarmScheduleOutcome.SCHEDULED_EXACT) {
            MeuReminderWorker.enqueueFallback(this, reminder)
        }
        return outcome
    }

    private fun launchContactPicker() {
        val intent = ContactPickerAdapter.createPickContactIntent()
        try {
            contactPickerLauncher.launch(intent)
        } catch (e: Exception) {
            toastMessageFlow.value = "No Contacts picker available on this phone."
        }
    }

    private fun importPickedContact(contactUri: Uri) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        var displayName = ""
        var phoneNumber = ""
        // Query failures are swallowed. The name then stays empty and is reported through the
        // blank-name check below.
        runCatching {
            contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    // getColumnIndex returns -1 for an absent column. getString may return null,
                    // which orEmpty turns into "".
                    displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else ""
                    phoneNumber = if (phoneIndex >= 0) cursor.getString(phoneIndex).orEmpty() else ""
                }
            }
        }
        // A display name is required, while a missing phone number just leaves contactHandle
        // empty.
        if (displayName.isBlank()) {
            toastMessageFlow.value = "Selected contact had no display name."
            return
        }
        repository.addPerson(
            name = displayName,
            type = "Phone contact",
            trustLevel = "",
            reachMethod = "Phone directory",
            availability = "Imported from contacts",
            contactHandle = if (phoneNumber.isNotBlank()) "Phone: $phoneNumber" else "",
            discoverable = true,
            sharedHelpRequests = "",
        )
        toastMessageFlow.value = "Added $displayName to People."
    }

    private fun handOffTextViaShareSheet(recipientLabel: String, text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
        }.apply {
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val handoffReceipt = IntentHandoffPlanner(
            externalAppResolver = { _ -> false },
            shareSheetResolver = { sendIntent.resolveActivity(packageManager) != null },
        ).planMessageHandoff(
            destinationApp = "share_sheet",
            recipientLabel = recipientLabel,
        )

        when (handoffReceipt.status) {
            IntentDispatchStatus.HANDED_OFF_DIRECT_APP,
            IntentDispatchStatus.HANDED_OFF_SHARE_SHEET_FALLBACK -> {
                startActivity(Intent.createChooser(sendIntent, "Send via phone app"))
                toastMessageFlow.value = handoffReceipt.honestUserCopy
            }
            IntentDispatchStatus.UNAVAILABLE -> {
                // If the clipboard service is missing, nothing is copied, yet the receipt message
                // is still shown.
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("MEU Draft", text))
                toastMessageFlow.value = handoffReceipt.honestUserCopy
            }
        }
    }

    private fun sharePlainText(chooserTitle: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // When the chooser cannot start, the text is copied to the clipboard instead, labelled
        // with the chooser title.
        val result = runCatching {
            startActivity(Intent.createChooser(intent, chooserTitle))
        }
        if (result.isFailure) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(chooserTitle, text))
            toastMessageFlow.value = "Copied to clipboard."
        }
    }
}
