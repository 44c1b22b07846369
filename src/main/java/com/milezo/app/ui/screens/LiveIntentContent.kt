/*
 * Draws a tappable suggestion strip for a detected SpotlightIntent: a faint divider, then a row
 * with the intent's action label and a one-line detail beside a "RUN" marker. The class is built
 * with the intent, a haptic handle, a coroutine scope, the repository and four shared MutableState
 * holders, and its invoke composable passes all of these to executeCommand when the row is tapped.
 * Because liveIntent is a constructor value, showing a different intent needs a new instance.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.milezo.app.data.ChatMessageEntity
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.SpotlightIntent
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.CoroutineScope

// Row for the detected live intent; tapping it runs the current query.
internal class LiveIntentContent(
    private val liveIntent: SpotlightIntent?,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val repo: MeuRepository,
    private val queryState: MutableState<String>,
    private val isRunningState: MutableState<Boolean>,
    private val lastCommandState: MutableState<String?>,
    private val lastReplyState: MutableState<ChatMessageEntity?>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // With a null intent, nothing is emitted, so neither the divider nor the row appears.
        if (liveIntent == null) return
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The divider reuses the label colour at 12% alpha, so it reads as a faint line
            // separating the strip from the content above.
            HorizontalDivider(
                thickness = 1.dp,
                color = MeuDesignTokens.STONE_100.copy(alpha = 0.12f),
            )
            Row(
                modifier =
                Modifier.fillMaxWidth()
                    .clickable {
                        // queryState.value is read inside the click lambda, so the command is
                        // whatever the query holds at tap time, not at composition. The holder
                        // itself is also passed, so executeCommand can read or change it beyond
                        // this one value.
                        executeCommand(
                            haptic = haptic,
                            scope = scope,
                            repo = repo,
                            isRunningState = isRunningState,
                            lastCommandState = lastCommandState,
                            queryState = queryState,
                            lastReplyState = lastReplyState,
                            command = queryState.value,
                        )
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all the width left after the RUN text, with an 8dp
                // gap, so a long detail is cut short instead of pushing RUN out of the row.
                Column(
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = liveIntent.actionLabel,
                        color = MeuDesignTokens.STONE_100,
                        style = MeuTheme.type.labelM,
                    )
                    // One line with an ellipsis keeps the row the same height whatever the
                    // detail's length.
                    Text(
                        text = liveIntent.detail,
                        color = MeuDesignTokens.FOREST_200,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MeuTheme.type.bodyS,
                    )
                }
                // This is only a label: the click handler sits on the whole Row, so a tap anywhere
                // in the row runs the command.
                Text(
                    text = "RUN",
                    color = MeuDesignTokens.GOLD_400,
                    style = MeuTheme.type.monoS,
                )
            }
        }
    }
}
