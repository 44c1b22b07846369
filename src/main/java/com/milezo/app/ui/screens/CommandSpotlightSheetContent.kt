/*
 * Shows a card for the latest assistant reply to a spotlight command, with an optional action
 * button and an "Open Assistant" button. The reply and command come from shared MutableState, so
 * reading them here makes the card recompose when either changes. The reply's action hint picks
 * the button's label and icon, and its payload feeds the click handler. Most actions close the
 * sheet through onDismiss before navigating. The fitness action instead stays open and writes a
 * new reply back into lastReply.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.ChatMessageEntity
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

internal class CommandSpotlightSheetContent(
    private val lastReply: MutableState<ChatMessageEntity?>,
    private val colors: MeuColors,
    private val lastCommand: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onHandOffMessage: (String, String) -> Unit,
    private val onNavigateTab: (MeuNavTab) -> Unit,
    private val onOpenVaultSection: (Int) -> Unit,
    private val repo: MeuRepository,
) {
  @Composable
  operator fun invoke(
    animatedVisibilityScope: AnimatedVisibilityScope,
  ) {
    // With no reply the composable draws nothing at all, not even an empty card.
    val reply = lastReply.value ?: return
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surface).border(1.dp, colors.borderSubtle, RoundedCornerShape(18.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        MeuOverline("DONE", color = colors.goldText)
        val command = lastCommand.value
        if (command != null) {
          // The command shares the header row with the overline, so it is capped at one ellipsized
          // line.
          Text(text = command, modifier = Modifier.padding(start = 10.dp), color = colors.textTertiary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MeuTheme.type.monoS)
        }
      }
      Text(text = reply.text, color = colors.textPrimary, style = MeuTheme.type.bodyM)
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val actionHint = reply.actionHint
        if (actionHint.isNotBlank()) {
          // Any hint not listed here yields an empty label and a null icon, which the check below
          // uses to skip the action button.
          val (label, iconRes) = when (actionHint) {
            "ENABLE_FITNESS" -> "Turn On Movement" to R.drawable.ic_meu_check
            "SEND_INTENT" -> "Send via Phone App" to R.drawable.ic_meu_send
            "OPEN_PEOPLE" -> "Open People" to R.drawable.ic_meu_people
            "OPEN_VAULT" -> "Open Vault" to R.drawable.ic_meu_document
            else -> "" to null
          }
          if (label.isNotEmpty()) {
            MeuButton(label = label, {
              // Matches on the same hint as the label lookup above, so each visible button has a
              // matching branch.
              when (reply.actionHint) {
                "ENABLE_FITNESS" -> {
                  // Grants the permission first, then switches the module on.
                  repo.setModulePermission("fitness", true)
                  repo.toggleModule("fitness", true)
                  // The payload needs exactly three pipe-separated fields with a numeric middle
                  // one. For example, "a|2.5|b" logs 2.5 with "a" and "b". Any other shape still
                  // enables the module but logs nothing and leaves the reply unchanged.
                  val parts = reply.actionPayload.split('|')
                  if (parts.size == 3) {
                    val amount = parts[1].toDoubleOrNull()
                    if (amount != null) {
                      repo.addFitnessLog(parts[0], amount, parts[2])
                      // Swaps in a new reply whose hint is OPEN_VAULT with payload "goals", so the
                      // card recomposes with an Open Vault button that opens section 2.
                      lastReply.value = repo.appendChatMessage(false, "Movement enabled and logged ${parts[1]} ${parts[2]} privately.", "OPEN_VAULT", "goals")
                    }
                  }
                }
                "SEND_INTENT" -> {
                  onDismiss()
                  // Passes the fixed string "your contact" together with the reply payload.
                  onHandOffMessage("your contact", reply.actionPayload)
                }
                "OPEN_PEOPLE" -> {
                  onDismiss()
                  onNavigateTab(MeuNavTab.PEOPLE)
                }
                "OPEN_VAULT" -> {
                  // Map the payload to the vault section index to open.
                  val section = when (reply.actionPayload) {
                    "reminders" -> 1
                    "goals" -> 2
                    "modules" -> 3
                    else -> 0
                  }
                  onDismiss()
                  onOpenVaultSection(section)
                }
              }
            }, variant = MeuButtonVariant.PRIMARY, icon = iconRes, size = MeuButtonSize.SM)
          }
        }
        // Shown for every reply, whatever its hint.
        MeuButton("Open Assistant", {
          onDismiss()
          onNavigateTab(MeuNavTab.ASSISTANT)
        }, variant = MeuButtonVariant.GHOST, size = MeuButtonSize.SM)
      }
    }
  }
}
