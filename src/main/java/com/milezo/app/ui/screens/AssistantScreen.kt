/*
 * Runs the assistant chat screen: a header, a scrolling message list, a row of quick prompt chips,
 * and a text input with a send button. Input text and a sending flag live in remembered state and
 * are handed to the helpers. The keyboard's Send and the send button both reach submit, which
 * trims the prompt, drops it while another send runs, clears the input and calls the engine in a
 * coroutine. The message list is read from the repository's current state when the list content is
 * built, and each message is drawn as a bubble aligned by sender. An empty chat shows starter
 * chips that fill the input.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.data.ChatMessageEntity
import com.milezo.app.data.MeuAssistantEngine
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuChip
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Chips that send their prompt at once. */
private val QUICK_PROMPTS = listOf("Brief me", "Who should I meet?", "Log 8000 steps")

/** Shown in an empty chat; a tap only fills the input, so the details can be edited first. */
private val STARTER_REQUESTS = listOf("Remind me to call Sara in 2 hours", "Add goal read 10 books", "Save note: ")

/**
 * Assistant tab: the chat with MEU, quick prompt chips and an input. Every send goes through
 * [MeuAssistantEngine.processMessage]; a reply's action button is carried out by
 * [AssistantScreenHintHandler].
 */
@Composable
fun AssistantScreen(
    state: MeuVaultState,
    repository: MeuRepository,
    onSelectTab: (MeuNavTab) -> Unit,
    onOpenVaultSection: (Int) -> Unit,
    onHandOff: (String, String) -> Unit,
) {
    val colors = MeuTheme.colors
    val haptic = LocalHapticFeedback.current
    // Sends are launched in this screen's scope, so they are cancelled if the screen leaves
    // composition; submit's finally still resets isSending.
    val scope = rememberCoroutineScope()
    // True from the moment a send starts until the engine call returns, fails or is cancelled.
    // submit checks it to drop overlapping sends.
    val isSending = remember { mutableStateOf(false) }
    // One text state is shared by the field, the send button, the starter chips and the keyboard
    // action, so all of them see the same input.
    val inputText = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Built from the quick prompts and the same send state, then invoked per index inside the
    // LazyRow below.
    val chips = AssistantScreenItemContent(QUICK_PROMPTS, haptic, scope, repository, isSending, inputText)

    // Keeps the newest message in view.
    LaunchedEffect(state.chatMessages.size) {
        if (state.chatMessages.isNotEmpty()) listState.animateScrollToItem(state.chatMessages.lastIndex)
    }

    // imePadding lifts the whole column, so the input stays above the software keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Assistant", color = colors.textPrimary, style = MeuTheme.type.headlineM)
            Text("Answers from your vault on this phone", color = colors.textSecondary, style = MeuTheme.type.bodyS)
        }
        // weight(1f) gives the list all the height left over, which keeps the chips and input at
        // the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = AssistantListContent(STARTER_REQUESTS, onHandOff, onSelectTab, onOpenVaultSection, repository, inputText, colors),
        )
        // Keys and content types are looked up per index in QUICK_PROMPTS. The item content is
        // called directly with the current composer.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                QUICK_PROMPTS.size,
                AssistantScreenItemKey({ it }, QUICK_PROMPTS)::invoke,
                AssistantScreenContentType(AssistantScreenDefaultContentType.INSTANCE, QUICK_PROMPTS),
            ) { index ->
                chips.invoke(this, index, currentComposer, 0)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field takes the remaining row width next to the fixed 40dp send button. The
            // keyboard shows a Send action.
            BasicTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.borderSubtle, RoundedCornerShape(22.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                textStyle = MeuTheme.type.bodyM.copy(color = colors.textPrimary),
                cursorBrush = SolidColor(colors.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = AssistantKeyboardAction(isSending, haptic, scope, inputText, repository)),
                decorationBox = { field ->
                    Box {
                        // The hint shows only while the input is empty and is drawn under the
                        // typed text.
                        if (inputText.value.isEmpty()) {
                            Text("Ask MEU, log, remind or draft...", color = colors.textTertiary, style = MeuTheme.type.bodyM)
                        }
                        field()
                    }
                },
            )
            // Sends whatever is typed at the moment of the tap, on the same path as the keyboard's
            // Send.
            MeuIconActionButton(
                R.drawable.ic_meu_send,
                "Send message",
                { submit(haptic, scope, isSending, inputText, repository, inputText.value) },
                emphasize = true,
            )
        }
        // Leaves about the height of MeuBottomBar (64dp plus 12dp above and below) plus the
        // navigation bar inset clear at the bottom.
        Spacer(Modifier.navigationBarsPadding().height(90.dp))
    }
}

/**
 * Sends one prompt: ignores blank text and any send while one is in flight, clears the input and
 * lets the engine answer.
 */
internal fun submit(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    inputText: MutableState<String>,
    repository: MeuRepository,
    prompt: String,
) {
    // Trimming comes first, so whitespace-only text counts as empty; "  hi  " is sent as "hi".
    val text = prompt.trim()
    // Blank or overlapping sends return before any haptic or state change, so the input keeps its
    // text.
    if (text.isEmpty() || isSending.value) return
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // The flag is set before the launch, so a second tap in the same frame already sees it and is
    // dropped.
    isSending.value = true
    // The input clears at once, before the engine answers.
    inputText.value = ""
    // finally clears the flag after success, exception or cancellation. Without it, the screen
    // would refuse every later send.
    scope.launch {
        try {
            MeuAssistantEngine.processMessage(text, repository)
        } finally {
            isSending.value = false
        }
    }
}

/** The keyboard's Send sends what is typed. */
internal fun handleKeyboardAction(
    isSending: MutableState<Boolean>,
    haptic: HapticFeedback,
    coroutineScope: CoroutineScope,
    inputText: MutableState<String>,
    repository: MeuRepository,
    actionScope: KeyboardActionScope,
) {
    // Reads the text at the moment Send is pressed; submit does the trimming and the checks.
    submit(haptic, coroutineScope, isSending, inputText, repository, inputText.value)
}

/** The chat, oldest first; an empty chat shows starter requests instead. */
internal fun buildAssistantList(
    items: List<String>,
    onHandOffMessage: (String, String) -> Unit,
    onNavigateTab: (MeuNavTab) -> Unit,
    onOpenVaultSection: (Int) -> Unit,
    repository: MeuRepository,
    inputText: MutableState<String>,
    colors: MeuColors,
    listScope: LazyListScope,
) {
    // Messages are read from the repository's current state value when the list content is built,
    // not from a state parameter.
    val messages = repository.state.value.chatMessages
    val onHint = AssistantScreenHintHandler(onHandOffMessage, onNavigateTab, onOpenVaultSection, repository)
    // Keyed by message id, so existing bubbles keep their identity when new messages arrive. Lazy
    // lists throw on duplicate keys, so ids must be unique.
    listScope.items(messages, key = { it.id }) { message -> AssistantBubble(message, colors, onHint) }
    // The starter block appears only while there are no messages.
    if (messages.isEmpty()) {
        listScope.item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Try asking", color = colors.textSecondary, style = MeuTheme.type.bodyS)
                // A chip counts as selected only while the input exactly equals its text. A tap
                // replaces the whole input, and any edit deselects the chip.
                items.forEach { request ->
                    MeuChip(label = request, selected = inputText.value == request, onClick = { inputText.value = request })
                }
            }
        }
    }
}

@Composable
private fun AssistantBubble(message: ChatMessageEntity, colors: MeuColors, onHint: (String, String) -> Unit) {
    // User messages align to the end and everything else to the start.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start,
    ) {
        // Width is capped at 300dp; shorter messages shrink to fit their text.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.isUser) colors.actionBg else colors.surface)
                .border(1.dp, colors.borderSubtle, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                message.text,
                color = if (message.isUser) colors.actionText else colors.textPrimary,
                style = MeuTheme.type.bodyM,
            )
            // Only these four hints get a label. Any other value, including an empty one, gives ""
            // and no button.
            val label = when (message.actionHint) {
                "ENABLE_FITNESS" -> "Turn On Movement"
                "SEND_INTENT" -> "Send via Phone App"
                "OPEN_PEOPLE" -> "Open People"
                "OPEN_VAULT" -> "Open Vault"
                else -> ""
            }
            // User messages never get an action button, even when they carry a hint.
            if (!message.isUser && label.isNotEmpty()) {
                MeuButton(
                    label,
                    { onHint(message.actionHint, message.actionPayload) },
                    variant = MeuButtonVariant.SECONDARY,
                    size = MeuButtonSize.SM,
                )
            }
        }
    }
}
