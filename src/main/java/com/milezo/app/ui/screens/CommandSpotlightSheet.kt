package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.data.ChatMessageEntity
import com.milezo.app.data.MeuAssistantEngine
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.SpotlightIntent
import com.milezo.app.ui.components.MeuHairlineRow
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuSilkBackdrop
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Command Spotlight — a command bar in a `ModalBottomSheet` that turns a
 * plain sentence into a visible action preview while the user types, and
 * runs it through the assistant engine on send or on a quick-action starter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommandSpotlightSheet(
    state: MeuVaultState,
    repo: MeuRepository,
    onDismiss: () -> Unit,
    onNavigateTab: (MeuNavTab) -> Unit,
    onOpenVaultSection: (Int) -> Unit,
    onHandOffMessage: (personId: String, draft: String) -> Unit,
) {
    val colors = MeuTheme.colors
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each state is kept as a MutableState holder, not only a delegated var, so the same holders
    // can be passed to the top-level executeCommand and the private wrappers below; the delegated
    // `query` reads and writes that same holder.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // While this is true, the send button is disabled and executeCommand returns at once, so only
    // one command runs at a time.
    val isRunningState = remember { mutableStateOf(false) }
    val isRunning by isRunningState
    // Stays null until the first command runs; afterwards it holds the trimmed text of the most
    // recent command.
    val lastCommandState = remember { mutableStateOf<String?>(null) }
    // It is not cleared when a new command starts, so the previous reply stays on screen until a
    // new reply replaces it.
    val lastReplyState = remember { mutableStateOf<ChatMessageEntity?>(null) }
    val lastReply by lastReplyState

    // Live intent classification as the user types.
    val intent = remember(query, state.people) {
        // Keyed on both query and people, so the classification is redone on every keystroke and
        // whenever the people list changes, but not on other recompositions.
        MeuAssistantEngine.previewSpotlightIntent(query, state.people)
    }

    // Blocked people are skipped, so a starter never names someone the user has blocked.
    val firstPerson = state.people.firstOrNull { !it.blocked }
    // Keeps only the first word of the name, so "Ana Lopes" becomes "Ana"; if there is no
    // unblocked person, or the first word is blank, a fixed placeholder name is used instead.
    val firstName = firstPerson?.name?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: "Sara"
    // Keyed on firstName, so the starter list is rebuilt only when that name changes.
    val starters = remember(firstName) {
        // Starters with executeDirectly = false are not run on tap; they only fill the input so
        // the user can edit the time or the text first.
        listOf(
            SpotlightStarter("Remind me to call $firstName at 5pm", "Set a private reminder on this phone", "Remind", executeDirectly = false),
            SpotlightStarter("Save note: Morning 5k run felt unhurried and clear", "Capture directly to your private Vault", "Note", executeDirectly = false),
            SpotlightStarter("Log 8000 steps", "Add today's movement", "Steps", executeDirectly = true),
            SpotlightStarter("Who should I meet?", "Find who matches your interests nearby", "Quake", executeDirectly = true),
            SpotlightStarter("Draft intro to $firstName", "Prepare a warm note — only sends when you tap", "Draft", executeDirectly = true),
            SpotlightStarter("Brief me", "Calm summary of promises, rhythm & tonight", "Brief", executeDirectly = true),
        )
    }

    // This local overload binds the sheet's own state holders, so call sites inside the sheet pass
    // only the command text.
    fun executeCommand(text: String) {
        executeCommand(haptics, scope, repo, isRunningState, lastCommandState, queryState, lastReplyState, text)
    }

    // In dark mode the container uses a fixed deep-forest token instead of the theme page colour.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = if (colors.isDark) MeuDesignTokens.FOREST_950 else colors.page,
        contentColor = colors.textPrimary,
    ) {
        // imePadding and navigationBarsPadding are applied before verticalScroll, so the content
        // moves above the keyboard and system bar and can still scroll when it is taller than the
        // space left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ── Command input + intent preview ──────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.dp, MeuDesignTokens.GOLD_400.copy(alpha = 0.34f), RoundedCornerShape(22.dp)),
            ) {
                // matchParentSize makes the backdrop take the size the Column below gives the Box,
                // so it fills exactly the area behind the input and the preview.
                MeuSilkBackdrop(modifier = Modifier.matchParentSize(), intensity = 0.85f)
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(MeuDesignTokens.GOLD_400.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            MeuIcon(R.drawable.ic_meu_seal, "MEU Spotlight", tint = MeuDesignTokens.GOLD_400, size = 18.dp)
                        }
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            // The placeholder and the text field share one Box and overlap; the
                            // placeholder is drawn only while the query is empty.
                            if (query.isEmpty()) {
                                Text(
                                    "Ask MEU, save a note, or set a reminder...",
                                    style = MeuTheme.type.bodyM,
                                    color = MeuDesignTokens.FOREST_200.copy(alpha = 0.72f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Pressing the keyboard's Send action runs the current query through
                            // the same path as the send button.
                            BasicTextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = MeuTheme.type.bodyM.copy(color = MeuDesignTokens.STONE_100),
                                singleLine = true,
                                cursorBrush = SolidColor(MeuDesignTokens.GOLD_400),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                keyboardActions = KeyboardActions(onSend = { executeCommand(query) }),
                            )
                        }
                        // Mirrors the guard in executeCommand: whitespace-only text such as "   "
                        // or a run in progress leaves the button disabled and greyed.
                        val canSend = query.trim().isNotEmpty() && !isRunning
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(if (canSend) MeuDesignTokens.GOLD_400 else MeuDesignTokens.FOREST_700.copy(alpha = 0.7f))
                                .clickable(enabled = canSend) { executeCommand(query) },
                            contentAlignment = Alignment.Center,
                        ) {
                            MeuIcon(
                                R.drawable.ic_meu_send,
                                "Run command",
                                tint = if (canSend) MeuDesignTokens.FOREST_950 else MeuDesignTokens.FOREST_300,
                                size = 16.dp,
                            )
                        }
                    }
                    // Live intent preview, shown while the typed text is a
                    // recognizable command.
                    AnimatedVisibility(visible = intent != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                        // Tapping the preview runs the query as it stands.
                        SpotlightIntentCard(intent, haptics, scope, repo, queryState, isRunningState, lastCommandState, lastReplyState)
                    }
                }
            }

            // Stays visible from just before the launch until the coroutine's finally block clears
            // isRunning.
            AnimatedVisibility(visible = isRunning) { RunningIndicator(colors) }
            // Shown once any reply exists; SpotlightReply receives the state holders themselves,
            // not their current values.
            AnimatedVisibility(visible = lastReply != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                SpotlightReply(
                    reply = lastReplyState,
                    colors = colors,
                    lastCommand = lastCommandState,
                    onDismiss = onDismiss,
                    onHandOffMessage = onHandOffMessage,
                    onNavigateTab = onNavigateTab,
                    onOpenVaultSection = onOpenVaultSection,
                    repository = repo,
                )
            }

            // ── Quick-action starters ───────────────────────────────────────
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                MeuOverline("QUICK ACTIONS", modifier = Modifier.padding(bottom = 6.dp))
                HorizontalDivider(thickness = 1.dp, color = colors.borderSubtle)
                // showDivider is false only for the last index, so with six starters rows 0 to 4
                // get a divider and row 5 does not.
                starters.forEachIndexed { index, starter ->
                    MeuHairlineRow(
                        showDivider = index < starters.lastIndex,
                        verticalPadding = 12.dp,
                        onClick = {
                            if (starter.executeDirectly) executeCommand(starter.command)
                            else {
                                // Setting query also triggers the remembered intent preview, so
                                // the prefilled command shows its preview card right away.
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                query = starter.command
                            }
                        },
                    ) { StarterRowContent(starter, colors) }
                }
            }
            // Leaves extra space below the last starter row.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** Runs a command on the sheet's state: for its send button, keyboard, starters and live intent row. */
internal fun executeCommand(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    repo: MeuRepository,
    isRunningState: MutableState<Boolean>,
    lastCommandState: MutableState<String?>,
    queryState: MutableState<String>,
    lastReplyState: MutableState<ChatMessageEntity?>,
    command: String,
) {
    // These delegates write through the holders passed in, so every change shows up in the sheet
    // that owns them.
    var isRunning by isRunningState
    var lastCommand by lastCommandState
    var query by queryState
    var lastReply by lastReplyState
    val clean = command.trim()
    // A blank command, or one sent while another is running, does nothing; this blocks double taps
    // on the send button, the keyboard, starters and the preview card.
    if (clean.isEmpty() || isRunning) return
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // All three writes happen before the launch: the send button disables at once, the recorded
    // command is the trimmed text, and clearing the query hides the intent preview.
    isRunning = true
    lastCommand = clean
    query = ""
    // The coroutine runs in the sheet's remembered composition scope, so it is cancelled if the
    // sheet leaves composition.
    scope.launch {
        try {
            // If processMessage throws, this assignment is skipped and the previous reply stays in
            // place.
            lastReply = MeuAssistantEngine.processMessage(clean, repo)
        } finally {
            // Runs on success, on exception and on cancellation, so the sheet can never stay stuck
            // in the running state.
            isRunning = false
        }
    }
}

/**
 * Declared on AnimatedVisibilityScope so it can only be called inside AnimatedVisibility content.
 * intent is nullable because that content is still composed during the exit animation, after the
 * preview has become null.
 */
@Composable
private fun AnimatedVisibilityScope.SpotlightIntentCard(
    intent: SpotlightIntent?,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    repo: MeuRepository,
    queryState: MutableState<String>,
    isRunningState: MutableState<Boolean>,
    lastCommandState: MutableState<String?>,
    lastReplyState: MutableState<ChatMessageEntity?>,
) {
    // LiveIntentContent returns a function that takes the visibility scope; it is invoked right
    // away with this scope.
    LiveIntentContent(intent, haptic, scope, repo, queryState, isRunningState, lastCommandState, lastReplyState)(this)
}

/**
 * Declared on AnimatedVisibilityScope, so the running indicator can only be placed inside
 * AnimatedVisibility content.
 */
@Composable
private fun AnimatedVisibilityScope.RunningIndicator(colors: MeuColors) {
    // Builds the indicator row for the given colours and draws its Content inside the current
    // visibility scope.
    WorkingIndicatorRow(colors).Content(this)
}

/**
 * Passes the reply and last-command holders, not snapshots of their values, along with the
 * navigation and dismiss callbacks.
 */
@Composable
private fun AnimatedVisibilityScope.SpotlightReply(
    reply: MutableState<ChatMessageEntity?>,
    colors: MeuColors,
    lastCommand: MutableState<String?>,
    onDismiss: () -> Unit,
    onHandOffMessage: (String, String) -> Unit,
    onNavigateTab: (MeuNavTab) -> Unit,
    onOpenVaultSection: (Int) -> Unit,
    repository: MeuRepository,
) {
    // As with the intent card, the returned content function is invoked with the current
    // AnimatedVisibilityScope.
    CommandSpotlightSheetContent(reply, colors, lastCommand, onDismiss, onHandOffMessage, onNavigateTab, onOpenVaultSection, repository)(this)
}
