/*
 * Main Android activity that owns the database and repository, accepts plain-text shares,
 * schedules reminders, imports a picked contact into People, and hands text to other apps through
 * the share sheet or the clipboard. Activity-side events reach the UI through two
 * MutableStateFlows: shared text and one-shot toast messages. MeuAppRoot collects these along with
 * the repository state and calls back into the activity through lambdas for contact picking,
 * message handoff and plain-text sharing. The database and repository are created in onCreate
 * before setContent, because every callback and screen depends on them.
 */
package com.milezo.app

import android.app.Activity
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
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.milezo.app.adapters.AlarmScheduleOutcome
import com.milezo.app.adapters.AndroidAlarmBackend
import com.milezo.app.adapters.ContactPickerAdapter
import com.milezo.app.adapters.IntentDispatchStatus
import com.milezo.app.adapters.IntentHandoffPlanner
import com.milezo.app.adapters.SafeAlarmScheduler
import com.milezo.app.data.MeuDatabase
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuReminderWorker
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.data.ReminderEntity
import com.milezo.app.ui.components.MeuBottomBar
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.components.MeuSealLaunchOverlay
import com.milezo.app.ui.screens.AssistantScreen
import com.milezo.app.ui.screens.CardScreen
import com.milezo.app.ui.screens.CommandSpotlightSheet
import com.milezo.app.ui.screens.OnboardingScreen
import com.milezo.app.ui.screens.PeopleScreen
import com.milezo.app.ui.screens.SettingsSheet
import com.milezo.app.ui.screens.TodayScreen
import com.milezo.app.ui.screens.VaultScreen
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.MeuThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Entry activity; it keeps the platform-facing work (intents, alarms, contacts, clipboard) out of
 * the composables.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, and never reassigned afterwards.
     */
    private lateinit var database: MeuDatabase
    /**
     * Assigned right after the database and before any UI exists, so the contact-picker callback
     * and every screen see an initialised repository.
     */
    private lateinit var repository: MeuRepository

    /**
     * An empty string means no pending share. onNewIntent overwrites any share that has not been
     * consumed yet, and the Vault screen clears the value back to "".
     */
    private val incomingShareFlow = MutableStateFlow("")
    /**
     * Null means nothing to show. MeuAppRoot resets this to null as soon as it reads a message, so
     * posting the same text twice still emits twice.
     */
    private val toastMessageFlow = MutableStateFlow<String?>(null)

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started.
     */
    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A cancelled pick or a result without a URI ends here silently, with no toast.
            val contactUri = result.data?.data ?: return@registerForActivityResult
            importPickedContact(contactUri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content can draw behind the system bars; the snackbar
        // and dock rely on navigationBarsPadding and the IME insets.
        enableEdgeToEdge()
        // Runs before the repository exists, so it happens before any reminder can be scheduled
        // through onScheduleReminder.
        MeuReminderWorker.ensureReminderChannel(this)

        database = MeuDatabase(this)
        // The repository decides when to schedule and receives the AlarmScheduleOutcome from
        // scheduleLocalReminder.
        repository = MeuRepository(
            storage = database,
            onScheduleReminder = { reminder ->
                scheduleLocalReminder(reminder)
            },
        )

        // Handles a cold start from a share; later shares arrive through onNewIntent.
        extractSharedText(intent)?.let { incomingShareFlow.value = it }

        setContent {
            MeuAppRoot(
                repository = repository,
                incomingShareFlow = incomingShareFlow,
                toastMessageFlow = toastMessageFlow,
                onPickSystemContact = { launchContactPicker() },
                onHandOffMessage = { recipientLabel, text ->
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
        // Replaces the stored intent so later reads of intent return this one and not the launch
        // intent.
        setIntent(intent)
        extractSharedText(intent)?.let { incomingShareFlow.value = it }
    }

    /**
     * Returns text only for ACTION_SEND with a type of exactly "text/plain". For example, "  note
     * \n" becomes "note", while whitespace-only text or a missing extra gives null and leaves the
     * flow unchanged.
     */
    private fun extractSharedText(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        return intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Picks a delivery path for one reminder and reports it. Without an AlarmManager it goes
     * straight to the WorkManager fallback. Otherwise SafeAlarmScheduler chooses through
     * AndroidAlarmBackend, which builds the PendingIntent lazily per trigger time and can call the
     * fallback lambda itself.
     */
    private fun scheduleLocalReminder(reminder: ReminderEntity): AlarmScheduleOutcome {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager == null) {
            MeuReminderWorker.enqueueFallback(this, reminder)
            return AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER
        }
        val backend = AndroidAlarmBackend(
            alarmManager = alarmManager,
            pendingIntentFactory = { triggerMs ->
                val launch = Intent(this, MainActivity::class.java).apply {
                    // The launch intent carries the reminder id and the trigger time as extras.
                    putExtra("meu_reminder_id", reminder.id)
                    // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT
                    // replaces them when the same reminder is scheduled again.
                    putExtra("meu_reminder_trigger", triggerMs)
                }
                PendingIntent.getActivity(
                    this,
                    reminder.id.hashCode(),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            },
            workManagerFallback = {
                MeuReminderWorker.enqueueFallback(this, reminder)
            }
        )
        // The request code comes from reminder.id.hashCode(), so rescheduling the same reminder
        // reuses one PendingIntent and does not stack a second one.
        val outcome = SafeAlarmScheduler(backend).scheduleReminder(reminder.dueEpochMs)
        // Exact alarms are backed by a WorkManager fallback as well.
        if (outcome == AlarmScheduleOutcome.SCHEDULED_EXACT) {
            // On the AlarmManager path this is the only direct enqueue. Any other outcome depends
            // on the backend calling workManagerFallback.
            MeuReminderWorker.enqueueFallback(this, reminder)
        }
        return outcome
    }

    /**
     * launch throws when no activity can handle the pick intent. Any exception becomes a toast and
     * does not crash the activity.
     */
    private fun launchContactPicker() {
        val intent = ContactPickerAdapter.createPickContactIntent()
        try {
            contactPickerLauncher.launch(intent)
        } catch (e: Exception) {
            toastMessageFlow.value = "No Contacts picker available on this phone."
        }
    }

    /**
     * Reads only the first row of the picked URI. If the query fails or returns no rows, both
     * strings stay empty and the blank-name branch below posts a toast.
     */
    private fun importPickedContact(contactUri: Uri) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        var displayName = ""
        var phoneNumber = ""
        // runCatching also swallows a null cursor or a permission failure, and both end in the
        // same blank-name path.
        runCatching {
            contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a column the provider does not supply, and the
                    // >= 0 checks below then fall back to "".
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    // getString can return null for a present column, so orEmpty keeps both fields
                    // non-null.
                    displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else ""
                    phoneNumber = if (phoneIndex >= 0) cursor.getString(phoneIndex).orEmpty() else ""
                }
            }
        }
        // A display name is required, while a missing phone number just leaves privateNotes
        // empty.
        if (displayName.isBlank()) {
            toastMessageFlow.value = "Selected contact had no display name."
            return
        }
        // Role and metAt are fixed labels for every imported contact. A number such as "12345" is
        // stored as "Phone: 12345".
        repository.addPerson(
            name = displayName,
            role = "Phone contact",
            company = "",
            metAt = "Imported from contacts",
            privateNotes = if (phoneNumber.isNotBlank()) "Phone: $phoneNumber" else "",
        )
        toastMessageFlow.value = "Added $displayName to People."
    }

    /**
     * canResolveDirectApp always answers false and the target is "share_sheet", so the planner's
     * answer depends only on whether some activity can take an ACTION_SEND text/plain intent.
     */
    private fun handOffTextViaShareSheet(recipientLabel: String, text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
        }.apply {
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val handoffReceipt = IntentHandoffPlanner(
            canResolveDirectApp = { _ -> false },
            canResolveShareSheet = { sendIntent.resolveActivity(packageManager) != null },
        ).planMessageHandoff(
            targetPackage = "share_sheet",
            recipientLabel = recipientLabel,
        )

        when (handoffReceipt.status) {
            // Both handed-off statuses open the same chooser, because no direct-app intent is
            // built here.
            IntentDispatchStatus.HANDED_OFF_DIRECT_APP,
            IntentDispatchStatus.HANDED_OFF_SHARE_SHEET_FALLBACK -> {
                // Reached only after a successful resolve check, so this startActivity is not
                // wrapped in a catch.
                startActivity(Intent.createChooser(sendIntent, "Send via phone app"))
                toastMessageFlow.value = handoffReceipt.honestUserCopy
            }
            // Without any share target, the draft is copied under the label "MEU Draft" so the
            // text is not lost. A missing ClipboardManager skips the copy but still posts the
            // planner's message.
            IntentDispatchStatus.UNAVAILABLE -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("MEU Draft", text))
                toastMessageFlow.value = handoffReceipt.honestUserCopy
            }
        }
    }

    /**
     * On success nothing is posted, because the chooser is the feedback. If startActivity throws,
     * the text is copied under the chooser title and a toast says so.
     */
    private fun sharePlainText(chooserTitle: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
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

/**
 * Root composable. It turns repository state and the two activity flows into navigation between
 * onboarding and the tabbed home, and it owns every overlay flag.
 */
@Composable
private fun MeuAppRoot(
  repository: MeuRepository,
  incomingShareFlow: MutableStateFlow<String>,
  toastMessageFlow: MutableStateFlow<String?>,
  onPickSystemContact: () -> Unit,
  onHandOffMessage: (channel: String, message: String) -> Unit,
  onSharePlainText: (title: String, text: String) -> Unit,
) {
  // Every screen receives this same snapshot, and each repository change recomposes from here.
  val state by repository.state.collectAsState()
  val incomingShare by incomingShareFlow.collectAsState()
  val pendingToast by toastMessageFlow.collectAsState()

  // Starts true and turns false only through the overlay's onFinished. It also gates the dark
  // system-bar icons below.
  var showLaunchSeal by remember { mutableStateOf(true) }
  // These flags use remember and not rememberSaveable, so they survive recomposition but start
  // over if the activity is recreated.
  var selectedTab by remember { mutableStateOf(MeuNavTab.TODAY) }
  // Index into the Vault sections. onOpenConnectors sets it to 3, and a new share sets it to 0.
  var vaultSection by remember { mutableIntStateOf(0) }
  var showSettings by remember { mutableStateOf(false) }
  var showSpotlight by remember { mutableStateOf(false) }
  val snackbarHostState = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()
  // Recomputed on every recomposition, and used as a key by both effects below and by the
  // top-level AnimatedContent.
  val authenticatedHomeReady = state.isAuthenticatedHomeReady()
  val persistedSessionToken = state.settings.sessionToken
  val persistedCloudUrl = state.settings.cloudUrl

  // Route to the vault when a new share lands once the home shell is ready.
  LaunchedEffect(incomingShare, authenticatedHomeReady) {
    if (incomingShare.isNotBlank() && authenticatedHomeReady) {
      selectedTab = MeuNavTab.VAULT
      vaultSection = 0
    }
  }

  // Revalidate the persisted session once home is ready; a successful result
  // refreshes the stored session.
  LaunchedEffect(authenticatedHomeReady, persistedSessionToken, persistedCloudUrl) {
    if (!authenticatedHomeReady) return@LaunchedEffect
    val result = MeuPasskeyManager.fetchMe(state.settings.cloudUrl, state.settings.sessionToken)
    if (result is PasskeyOutcome.Success) {
      repository.saveAuthenticatedSession(result.data)
    }
  }

  // Setting the flow to null restarts this effect and cancels its coroutine, so the snackbar is
  // launched in the composition scope. showSnackbar calls queue one after another.
  LaunchedEffect(pendingToast) {
    val message = pendingToast
    if (message != null) {
      toastMessageFlow.value = null
      scope.launch { snackbarHostState.showSnackbar(message) }
    }
  }

  MeuTheme(mode = state.settings.theme) {
    val colors = MeuTheme.colors
    val view = LocalView.current

    // ─── Dynamic status-bar and navigation-bar appearance ───────────────────
    if (!view.isInEditMode) {
      SideEffect {
        // If the view's context is not an Activity, the bar appearance is simply left as it is.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        // Dark bar icons only on the cream theme once the launch seal has
        // been dismissed.
        val darkBars = state.settings.theme == MeuThemeMode.CREAM && !showLaunchSeal
        controller.isAppearanceLightStatusBars = darkBars
        // Also match navigation bar contrast.
        controller.isAppearanceLightNavigationBars = darkBars
      }
    }

    val density = LocalDensity.current
    // The IME bottom inset in pixels is above 0 only while the keyboard shows. It hides the dock
    // and lowers the snackbar's bottom padding from 94dp to 16dp, which keeps the snackbar above
    // the dock when the dock is visible.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0

    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(colors.page),
      contentAlignment = Alignment.TopStart,
    ) {
      // Crossfades with a slight zoom: the incoming content grows from 0.96 over 360ms while the
      // outgoing content grows to 1.03 over 240ms. The seal overlay comes after this in the same
      // Box, so it draws above both branches.
      AnimatedContent(
        targetState = authenticatedHomeReady,
        transitionSpec = {
          (fadeIn(animationSpec = tween(360, easing = FastOutSlowInEasing)) + scaleIn(initialScale = 0.96f, animationSpec = tween(360, easing = FastOutSlowInEasing)))
            .togetherWith(fadeOut(animationSpec = tween(240)) + scaleOut(targetScale = 1.03f, animationSpec = tween(240)))
        },
        label = "onboarding_to_home",
      ) { homeReady ->
        if (!homeReady) {
          OnboardingScreen(state, repository)
        } else {
          Box(
            modifier = Modifier
              .fillMaxSize()
              .background(colors.page),
            contentAlignment = Alignment.TopStart,
          ) {
            // ─── Animated tab body ───────────────────────────────────────────
            AnimatedContent(
              targetState = selectedTab,
              modifier = Modifier.fillMaxSize(),
              transitionSpec = {
                if (targetState.ordinal > initialState.ordinal) {
                  (
                    slideInHorizontally(
                      initialOffsetX = { width -> width / 14 },
                      animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing),
                    ) + fadeIn(tween(240))
                    ) togetherWith (
                    slideOutHorizontally(
                      targetOffsetX = { width -> -width / 18 },
                      animationSpec = tween(190),
                    ) + fadeOut(tween(180))
                    )
                } else {
                  (
                    slideInHorizontally(
                      initialOffsetX = { width -> -width / 14 },
                      animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing),
                    ) + fadeIn(tween(240))
                    ) togetherWith (
                    slideOutHorizontally(
                      targetOffsetX = { width -> width / 18 },
                      animationSpec = tween(190),
                    ) + fadeOut(tween(180))
                    )
                }
              },
              label = "meu_tab_transition",
            ) { tab ->
              when (tab) {
                // The Vault callbacks set the section before switching tabs, so the Vault screen
                // opens on the requested section.
                MeuNavTab.TODAY -> TodayScreen(
                  state = state,
                  repository = repository,
                  onSelectTab = { selectedTab = it },
                  onOpenVaultSection = { section -> vaultSection = section; selectedTab = MeuNavTab.VAULT },
                  onOpenSettings = { showSettings = true },
                  onOpenSpotlight = { showSpotlight = true },
                )
                // onHandOffMessage goes straight to the activity's share-sheet or clipboard
                // handoff.
                MeuNavTab.PEOPLE -> PeopleScreen(
                  state = state,
                  repository = repository,
                  onPickSystemContact = onPickSystemContact,
                  onHandOff = onHandOffMessage,
                  onOpenSpotlight = { showSpotlight = true },
                )
                // Card text goes through sharePlainText, so a failed chooser falls back to the
                // clipboard.
                MeuNavTab.CARD -> CardScreen(
                  state = state,
                  repository = repository,
                  onShareCard = { text -> onSharePlainText("Share MEU Card", text) },
                )
                // Consuming the share resets the flow to "", which stops the routing effect from
                // pulling the user back to the Vault.
                MeuNavTab.VAULT -> VaultScreen(
                  state = state,
                  repo = repository,
                  selectedSection = vaultSection,
                  onSelectSection = { vaultSection = it },
                  incomingSharedText = incomingShare,
                  onConsumeSharedText = { incomingShareFlow.value = "" },
                  onOpenSpotlight = { showSpotlight = true },
                )
                // The Assistant gets the same tab and Vault navigation callbacks as Today, plus
                // the message handoff.
                MeuNavTab.ASSISTANT -> AssistantScreen(
                  state = state,
                  repository = repository,
                  onSelectTab = { selectedTab = it },
                  onOpenVaultSection = { section -> vaultSection = section; selectedTab = MeuNavTab.VAULT },
                  onHandOff = onHandOffMessage,
                )
              }
            }

            // Snackbar host for toast messages.
            SnackbarHost(
              hostState = snackbarHostState,
              modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                  start = 16.dp,
                  top = 0.dp,
                  end = 16.dp,
                  bottom = if (imeVisible) 16.dp else 94.dp,
                ),
              snackbar = { data ->
                Snackbar(
                  snackbarData = data,
                  shape = RoundedCornerShape(16.dp),
                  containerColor = colors.inverse,
                  contentColor = colors.textInverse,
                )
              },
            )

            // Bottom dock, hidden while the keyboard is visible.
            AnimatedVisibility(
              visible = !imeVisible,
              modifier = Modifier.align(Alignment.BottomCenter),
              enter = slideInVertically(
                animationSpec = tween(240, easing = MeuMotionSpecs.entranceEasing),
                initialOffsetY = { it },
              ) + fadeIn(animationSpec = tween(200)),
              exit = slideOutVertically(
                animationSpec = tween(180),
                targetOffsetY = { it },
              ) + fadeOut(animationSpec = tween(140)),
            ) {
              // The dock writes selectedTab directly. Tab ordinal order sets the slide direction:
              // on a 1080px-wide body, moving to a higher tab brings the new tab in from 77px
              // right while the old one exits to 60px left.
              MeuBottomBar(selected = selectedTab, onSelect = { selectedTab = it })
            }

            // The sheet is composed only while its flag is true. onOpenConnectors closes it,
            // selects Vault section 3 and switches to the Vault tab.
            if (showSettings) {
              SettingsSheet(
                state = state,
                repository = repository,
                onClose = { showSettings = false },
                onOpenConnectors = { showSettings = false; vaultSection = 3; selectedTab = MeuNavTab.VAULT },
                onExportBackup = { text -> onSharePlainText("Export MEU Backup", text) },
              )
            }

            // Both sheets can be open at once. The spotlight is composed later, so it sits above
            // the settings sheet.
            if (showSpotlight) {
              CommandSpotlightSheet(
                state = state,
                repo = repository,
                onDismiss = { showSpotlight = false },
                onNavigateTab = { selectedTab = it },
                onOpenVaultSection = { section -> vaultSection = section; selectedTab = MeuNavTab.VAULT },
                onHandOffMessage = onHandOffMessage,
              )
            }
          }
        }
      }

      // ─── MEU Seal Launch Transition ────────────────────────────────────────
      MeuSealLaunchOverlay(
        visible = showLaunchSeal,
        onFinished = { showLaunchSeal = false },
      )
    }
  }
}
