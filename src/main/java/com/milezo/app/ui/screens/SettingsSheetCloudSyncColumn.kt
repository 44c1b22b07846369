/*
 * Renders the cloud sync and assistant settings section: a provider picker, a sync address with a
 * connection test, key and model fields shown only for external providers, messenger fields, and a
 * save button. Every input reads and writes a MutableState supplied by the caller, so edits live
 * in those states and reach repo only when save is pressed. The connection test runs in the
 * caller's scope and reports back through pingStatusState and pingingState. Saving merges the
 * trimmed values into a copy of state.settings and raises the saved-banner flag.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Settings sheet — cloud & model + messengers.
internal class SettingsSheetCloudSyncColumn(
    private val c: MeuColors,
    private val llmProviderState: MutableState<String>,
    private val cloudUrlState: MutableState<String>,
    private val scope: CoroutineScope,
    private val llmApiKeyState: MutableState<String>,
    private val llmModelState: MutableState<String>,
    private val slackWorkspaceState: MutableState<String>,
    private val telegramHandleState: MutableState<String>,
    private val repo: MeuRepository,
    private val state: MeuVaultState,
    private val pingStatusState: MutableState<Pair<Boolean, String>?>,
    private val pingingState: MutableState<Boolean>,
    private val settingsSavedBannerState: MutableState<Boolean>
) {
  /**
   * The composable reads each injected state's value directly, so a change to any of them
   * recomposes this section.
   */
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    MeuOverline("CLOUD SYNC & ASSISTANT")
    Spacer(Modifier.height(10.dp))

    // Provider picker
    Text("Assistant engine", style = MeuTheme.type.labelM, color = c.textPrimary)
    Spacer(Modifier.height(8.dp))
    // Each pair holds the stored provider id and the chip label; llmProviderState holds the id,
    // and the id is what gets saved.
    val providers = listOf(
        "local" to "On Phone",
        "meu_cloud" to "MEU Cloud",
        "openai" to "OpenAI",
        "anthropic" to "Anthropic",
        "gemini" to "Gemini"
    )
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // Selection is an exact string match on the id, so a stored value not in this list leaves no
      // chip selected.
      items(providers) { (id, label) ->
        val selected = llmProviderState.value == id
        // A click changes only the in-memory provider; nothing is persisted until the save button
        // runs.
        androidx.compose.material3.FilterChip(
            selected = selected,
            onClick = { llmProviderState.value = id },
            label = { Text(label, style = MeuTheme.type.bodyS) },
            modifier = Modifier.semantics { this.selected = selected },
            colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(
                selectedContainerColor = c.brass,
                selectedLabelColor = c.pageDark
            )
        )
      }
    }

    // Cloud URL — always visible
    Spacer(Modifier.height(14.dp))
    // Each edit clears pingStatusState, so a result from testing an earlier address is never shown
    // beside a new one.
    MeuTextField(
        label = "MEU Cloud address",
        value = cloudUrlState.value,
        onValueChange = {
          cloudUrlState.value = it
          pingStatusState.value = null
        },
        placeholder = "https://sync.example"
    )
    Spacer(Modifier.height(8.dp))
    // Setting pingingState before launching disables the button and swaps its label at once, which
    // blocks a second overlapping test. The button also stays disabled for a blank address; for
    // example, "  " trims to empty.
    MeuButton(
        label = if (pingingState.value) "Testing connection..." else "Test connection",
        onClick = {
          pingingState.value = true
          scope.launch {
            // The health check's summary becomes the status, and the button re-enables on both
            // outcomes.
            pingCloud(cloudUrlState, pingStatusState, pingingState)
          }
        },
        variant = MeuButtonVariant.SECONDARY,
        size = MeuButtonSize.SM,
        enabled = !pingingState.value && cloudUrlState.value.trim().isNotEmpty()
    )
    // A null status means no test has finished since the last address edit. The Boolean chooses
    // the colour, and true takes the success tone.
    pingStatusState.value?.let { (ok, msg) ->
      Spacer(Modifier.height(6.dp))
      Text(
          msg,
          style = MeuTheme.type.bodyS,
          color = if (ok) c.leafText else c.clayText
      )
    }

    // API key + model — only for real providers
    if (llmProviderState.value in setOf("openai", "anthropic", "gemini")) {
      // These fields appear only for the three external ids. For "local" or "meu_cloud" they are
      // hidden, but their state values are kept and are still written on save.
      Spacer(Modifier.height(12.dp))
      // The transformation masks only what is displayed; llmApiKeyState still holds the plain
      // text.
      MeuTextField(
          label = "API key (stored privately on this phone)",
          value = llmApiKeyState.value,
          onValueChange = { llmApiKeyState.value = it },
          placeholder = "Paste key for ${llmProviderState.value}",
          visualTransformation = PasswordVisualTransformation()
      )
      Spacer(Modifier.height(10.dp))
      // The else branch serves the third external id, because the enclosing check limits the
      // provider to three values.
      MeuTextField(
          label = "Model (optional)",
          value = llmModelState.value,
          onValueChange = { llmModelState.value = it },
          placeholder = when (llmProviderState.value) {
            "openai" -> "gpt-4o-mini"
            "anthropic" -> "claude-3-5-haiku-latest"
            else -> "gemini-2.0-flash"
          }
      )
    }

    Spacer(Modifier.height(12.dp))
    // Like the other text fields, this edits only local state; the value is trimmed when it is
    // saved.
    MeuTextField(
        label = "Slack workspace (optional)",
        value = slackWorkspaceState.value,
        onValueChange = { slackWorkspaceState.value = it },
        placeholder = "studio.slack.com"
    )
    Spacer(Modifier.height(10.dp))
    MeuTextField(
        label = "Telegram handle (optional)",
        value = telegramHandleState.value,
        onValueChange = { telegramHandleState.value = it },
        placeholder = "@my_meu_bot"
    )
    Spacer(Modifier.height(12.dp))
    // The provider id is saved untrimmed because it only ever comes from chip ids, while every
    // typed field is trimmed; for example, " @bot " is stored as "@bot". Settings fields not named
    // in copy keep their current values from state.settings.
    MeuButton(
        label = "Save Sync Settings",
        onClick = {
          repo.updateSettings(
              state.settings.copy(
                  llmProvider = llmProviderState.value,
                  llmApiKey = llmApiKeyState.value.trim(),
                  llmModel = llmModelState.value.trim(),
                  cloudUrl = cloudUrlState.value.trim(),
                  slackWorkspace = slackWorkspaceState.value.trim(),
                  telegramBotHandle = telegramHandleState.value.trim()
              )
          )
          settingsSavedBannerState.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        size = MeuButtonSize.MD
    )
    // Nothing in this section resets the flag, so the message stays until settingsSavedBannerState
    // is cleared elsewhere.
    if (settingsSavedBannerState.value) {
      Spacer(Modifier.height(6.dp))
      Text("Settings saved on this phone.", style = MeuTheme.type.bodyS, color = c.leafText)
    }
  }
}
