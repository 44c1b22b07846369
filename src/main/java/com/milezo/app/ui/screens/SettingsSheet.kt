package com.milezo.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.CardCodec
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPasteModal
import com.milezo.app.ui.components.MeuPressable
import com.milezo.app.ui.components.MeuPrimaryButton
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.MeuThemeMode
import kotlinx.coroutines.launch

/**
 * The settings bottom sheet: passkey-backed Account, Appearance picker,
 * Modules affordance, AI Connection, device transfer QR, Profile and
 * portability export, inside a Material3 [ModalBottomSheet].
 */
@Composable
fun SettingsSheet(
    state: MeuVaultState,
    repo: MeuRepository,
    onDismiss: () -> Unit,
    onOpenModules: () -> Unit,
    onExportVault: (String) -> Unit,
) {
    val colors = MeuTheme.colors
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Skipping the partial state makes the sheet open and close as fully expanded only.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This is built once, when the sheet first composes. It changes only on Export or after a
    // successful paste.
    var pairingQrUri by remember { mutableStateOf(CardCodec.buildLinkedDevicePairingUri()) }
    var pastePairingUri by remember { mutableStateOf("") }
    var pairingFeedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Each draft field is keyed on its stored value, so when the repository state changes, any
    // unsaved edit in that field is dropped and reset to the new stored value.
    var cloudUrl by remember(state.settings.cloudUrl) { mutableStateOf(state.settings.cloudUrl) }
    var llmProvider by remember(state.settings.llmProvider) { mutableStateOf(state.settings.llmProvider) }
    var llmApiKey by remember(state.settings.llmApiKey) { mutableStateOf(state.settings.llmApiKey) }
    var llmModel by remember(state.settings.llmModel) { mutableStateOf(state.settings.llmModel) }
    var slackWorkspace by remember(state.settings.slackWorkspace) { mutableStateOf(state.settings.slackWorkspace) }
    var telegramBotHandle by remember(state.settings.telegramBotHandle) {
        mutableStateOf(
            state.settings.telegramBotHandle,
        )
    }
    var pingStatus by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var pinging by remember { mutableStateOf(false) }
    var settingsSavedBanner by remember { mutableStateOf(false) }
    // Profile drafts follow the same rule as the settings drafts: a change to the stored profile
    // replaces whatever the user has typed but not yet published.
    var name by remember(state.profile.name) { mutableStateOf(state.profile.name) }
    var role by remember(state.profile.role) { mutableStateOf(state.profile.role) }
    var company by remember(state.profile.company) { mutableStateOf(state.profile.company) }
    var handle by remember(state.profile.handle) { mutableStateOf(state.profile.handle) }
    var city by remember(state.profile.city) { mutableStateOf(state.profile.city) }
    var bio by remember(state.profile.bio) { mutableStateOf(state.profile.bio) }
    var lookingFor by remember(state.profile.lookingFor) { mutableStateOf(state.profile.lookingFor) }
    var offering by remember(state.profile.offering) { mutableStateOf(state.profile.offering) }
    var profileSaving by remember { mutableStateOf(false) }
    var profileFeedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var signingOut by remember { mutableStateOf(false) }
    var refreshingAccount by remember { mutableStateOf(false) }
    var accountFeedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // This is recomputed only when one of the two credential ids changes. It is not recomputed on
    // every recomposition, so the local-key check runs once per id.
    val localHardwareKeyPresent = remember(
        state.profile.credentialId,
        state.settings.lastCredentialId,
    ) {
        // A blank profile credential falls back to the last credential seen in settings. The
        // refresh button below uses the same fallback.
        val credentialToCheck = state.profile.credentialId.ifBlank { state.settings.lastCredentialId }
        MeuPasskeyManager.hasLocalPasskey(credentialToCheck)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = 28.dp,
            topEnd = 28.dp,
        ),
        containerColor = colors.page,
        contentColor = colors.textPrimary,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Keyboard inset first, then the gesture-nav insets.
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            MeuSheetHeader(
                title = "Settings",
                subtitle = "Passkey identity, appearance, cloud sync & your profile.",
                onClose = onDismiss,
            )

            // ── Account / passkey (cross-reboot badge + cloud sync state) ─────
            MeuPack {
                // Tier badge: where the key lives right now, coloured by severity.
                val verificationTier = when {
                    state.settings.cloudMirrorVerified -> 3
                    localHardwareKeyPresent -> 2
                    state.passkeys.isNotEmpty() -> 1
                    else -> 0
                }
                // Each tier maps to a label and a colour. The colour is reused below at 15% alpha
                // as the badge fill.
                val tierBadge = when (verificationTier) {
                    3 -> "Hardware · cloud-verified" to colors.goldDeep
                    2 -> "Hardware · this device" to colors.success
                    1 -> "Passkey linked · no local key" to colors.gold
                    else -> "Not linked" to colors.danger
                }
                val tierHint = when (verificationTier) {
                    3 -> "Your passkey wraps your wallet on this phone AND has been verified against the cloud mirror. Recovery works."
                    2 -> "Your passkey unlocks the vault on this phone. Cloud mirror hasn't been verified — fix DNS/sync to make recovery bulletproof."
                    1 -> "You linked a passkey but this device doesn't hold the local wrap — re-enroll on a device that does."
                    else -> "Link a passkey to encrypt the wallet. The hardware secure element holds the decryption key — recovery without it is impossible."
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.sunken)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The 999 dp corner radius is larger than any badge height, so the badge
                        // always renders as a pill.
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(tierBadge.second.copy(alpha = 0.15f))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                        ) {
                            Text(
                                text = tierBadge.first,
                                color = tierBadge.second,
                                style = MeuTheme.type.labelS.copy(fontWeight = FontWeight.W700),
                            )
                        }
                    }
                    Text(
                        text = tierHint,
                        color = colors.textSecondary,
                        style = MeuTheme.type.bodyS,
                    )
                }
                // The id is cut to 18 characters, and the ellipsis is appended even when the id is
                // shorter than that.
                Text(
                    text = if (state.profile.credentialId.isBlank())
                        "Local-only vault · no passkey linked"
                    else
                        "Passkey ${state.profile.credentialId.take(18)}… · ${state.passkeys.size} synced on cloud · ${if (localHardwareKeyPresent) "secure element unlocked on this device" else "needs re-enrollment to unlock on this device"}",
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
                Text(
                    text = buildString {
                        append("Last refresh: ")
                        append(
                            when (val ts = state.settings.lastSyncAt) {
                                // A missing timestamp and a zero timestamp are both treated as a
                                // sync that has never happened.
                                null, 0L -> "never"
                                else -> {
                                    // The clamp turns a timestamp in the future into zero, which
                                    // shows "moments ago" instead of a negative age.
                                    val delta = (System.currentTimeMillis() - ts).coerceAtLeast(0L)
                                    // Integer division floors each unit. For example, 150,000 ms
                                    // shows "2 min ago", and 3,700,000 ms is past the hour limit
                                    // and shows "1h ago".
                                    when {
                                        delta < 60_000L -> "moments ago"
                                        delta < 60 * 60_000L -> "${delta / 60_000L} min ago"
                                        delta < 24 * 60 * 60_000L -> "${delta / (60 * 60_000L)}h ago"
                                        else -> "${delta / (24 * 60 * 60_000L)}d ago"
                                    }
                                }
                            },
                        )
                    },
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MeuPressable(
                        onClick = {
                            scope.launch {
                                // The refresh flag is cleared after runCatching on both paths, so
                                // a failed sign-in still re-enables the button.
                                refreshingAccount = true
                                accountFeedback = null
                                runCatching {
                                    // Sign-in uses the same credential fallback as the local-key
                                    // check. The resulting identity is then handed to the
                                    // repository.
                                    repo.signIntoRemote(
                                        MeuPasskeyManager.signIn(
                                            state.profile.credentialId.ifBlank { state.settings.lastCredentialId },
                                        ),
                                    )
                                }
                                    .onSuccess { identity ->
                                        val syncMessage = when (val sync = repo.pendingRemoteSyncMessage) {
                                            // Only the first 12 characters of the credential id
                                            // are shown.
                                            null -> "Refreshed ${identity.credentialId.take(12)}…"
                                            else -> "Refreshed → $sync"
                                        }
                                        accountFeedback = true to syncMessage
                                    }
                                    .onFailure { err ->
                                        accountFeedback = false to (err.message ?: "Refresh failed")
                                    }
                                refreshingAccount = false
                            }
                        },
                        enabled = !refreshingAccount,
                    ) {
                        Text(
                            text = if (refreshingAccount) "Refreshing…" else "Refresh from Cloud Sync",
                            color = colors.gold,
                        )
                    }
                    MeuPressable(
                        onClick = {
                            scope.launch {
                                // Clearing the feedback first means an earlier refresh message
                                // never stays next to the result of this action.
                                signingOut = true
                                accountFeedback = null
                                runCatching { repo.signOutRemote() }
                                    .onSuccess { accountFeedback = true to "Cloud sync detached. Local vault kept." }
                                    .onFailure { err -> accountFeedback = false to (err.message ?: "Sign-out failed") }
                                signingOut = false
                            }
                        },
                        enabled = !signingOut,
                    ) {
                        Text(text = if (signingOut) "Detaching…" else "Detach cloud sync", color = colors.danger)
                    }
                }
                // The destructuring reads the pair as a success flag and a message. The flag picks
                // between the success and danger colours.
                accountFeedback?.let { (ok, msg) ->
                    Text(text = msg, color = if (ok) colors.success else colors.danger, style = MeuTheme.type.bodyS)
                }
            }

            // ── Appearance — live theme preview cards ─────────────────────────
            // Each card shows the page, surface, accent and ink of its theme;
            // tapping a card switches the theme.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                MeuOverline("APPEARANCE")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Selection is read from the stored theme, so the check moves only after
                    // setTheme has updated the state.
                    ThemePreviewCard(
                        title = "Cream",
                        subtitle = "Warm paper",
                        selected = state.settings.theme == MeuThemeMode.CREAM,
                        bgPage = MeuDesignTokens.Cream.bgPage,
                        bgSurface = MeuDesignTokens.Cream.bgSurface,
                        textPrimary = MeuDesignTokens.Cream.textPrimary,
                        accentBg = MeuDesignTokens.Cream.accentBg,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            repo.setTheme(MeuThemeMode.CREAM)
                        },
                        modifier = Modifier.weight(1f),
                    )
                    ThemePreviewCard(
                        title = "Forest",
                        subtitle = "Deep obsidian",
                        selected = state.settings.theme == MeuThemeMode.FOREST,
                        bgPage = MeuDesignTokens.Forest.bgPage,
                        bgSurface = MeuDesignTokens.Forest.bgSurface,
                        textPrimary = MeuDesignTokens.Forest.textPrimary,
                        accentBg = MeuDesignTokens.Forest.accentBg,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            repo.setTheme(MeuThemeMode.FOREST)
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // ── Modules entry point — opens the picker sheet ──────────────────
            // Shows how many connectors are currently on.
            MeuPack {
                // The click has no ripple, so haptic feedback is the only touch response on this
                // card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onOpenModules()
                        }
                        .background(colors.accentSoft)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    MeuOverline("MODULES")
                    // The count covers active modules only. For example, 7 modules with 3 active
                    // shows "3 of 7 connector(s) on".
                    Text(
                        text = "${state.modules.count { it.active }} of ${state.modules.size} connector(s) on",
                        style = MeuTheme.type.labelL.copy(fontWeight = FontWeight.W700),
                        color = colors.textPrimary,
                    )
                    Text(
                        text = "Manage Gmail, Slack, Telegram, Webhooks and the other surfaces that feed your Feed.",
                        style = MeuTheme.type.bodyS,
                        color = colors.textSecondary,
                    )
                }
            }

            // ── AI connection (BYOK) ──────────────────────────────────────────
            MeuPack {
                MeuOverline("GEMINI CONNECTION")
                Text(
                    text = "Bring your own Gemini key — builds + Meu's dumpster assistant run against the company's Gemini Enterprise deployment once you paste one. Leave blank to stay fully local + offline.",
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
                MeuTextField(
                    label = "LLM provider",
                    value = llmProvider,
                    onValueChange = { llmProvider = it },
                )
                MeuTextField(label = "Worker URL", value = cloudUrl, onValueChange = { cloudUrl = it })
                MeuTextField(label = "Gemini API key", value = llmApiKey, onValueChange = { llmApiKey = it })
                MeuTextField(label = "Gemini model", value = llmModel, onValueChange = { llmModel = it })
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Slack workspace and Telegram handle have no field on this sheet, so they are
                    // written back as they were loaded. Clearing pingStatus stops an old ping
                    // result from showing beside the new values.
                    MeuPrimaryButton(
                        text = "Save",
                        onClick = {
                            repo.saveCloudUrl(cloudUrl)
                            repo.saveLlmProvider(llmProvider)
                            repo.saveLlmApiKey(llmApiKey)
                            repo.saveLlmModel(llmModel)
                            repo.saveSlackWorkspace(slackWorkspace)
                            repo.saveTelegramBotHandle(telegramBotHandle)
                            pingStatus = null
                            settingsSavedBanner = true
                        },
                    )
                    // This saves every field before pinging, so the ping checks the values
                    // currently in the text fields and not the previously stored ones.
                    MeuPressable(
                        onClick = {
                            scope.launch {
                                pinging = true
                                pingStatus = null
                                repo.saveCloudUrl(cloudUrl)
                                repo.saveLlmProvider(llmProvider)
                                repo.saveLlmApiKey(llmApiKey)
                                repo.saveLlmModel(llmModel)
                                repo.saveSlackWorkspace(slackWorkspace)
                                repo.saveTelegramBotHandle(telegramBotHandle)
                                // The ping result replaces the status cleared above. Pull from
                                // cloud writes to the same slot.
                                pingStatus = repo.pingCloudWorker()
                                pinging = false
                            }
                        },
                        enabled = !pinging,
                    ) {
                        Text(text = if (pinging) "Pinging…" else "Test connection", color = colors.gold)
                    }
                    // This shares the pinging flag with Test connection, so while one is running
                    // both are disabled. It requires a profile credential and does not use the
                    // lastCredentialId fallback.
                    MeuPressable(
                        onClick = {
                            scope.launch {
                                pinging = true
                                pingStatus = repo.details.value.pullCloudBackupNow()
                                pinging = false
                            }
                        },
                        enabled = !pinging && state.profile.credentialId.isNotBlank(),
                    ) {
                        Text(text = if (pinging) "Pulling…" else "Pull from cloud", color = colors.gold)
                    }
                }
                // Save confirmation with the URL, provider and model just written.
                if (settingsSavedBanner) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.success.copy(alpha = 0.12f))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            MeuIcon(
                                iconRes = R.drawable.ic_meu_check,
                                contentDescription = null,
                                tint = colors.success,
                                size = 12.dp,
                            )
                            Text(
                                text = "Saved + synced to cloud backup.",
                                color = colors.success,
                                style = MeuTheme.type.bodyXS.copy(fontWeight = FontWeight.W700),
                            )
                        }
                        // The fallbacks only affect this text. A blank provider or model is still
                        // saved as blank.
                        Text(
                            text = "URL: ${cloudUrl.ifBlank { "—" }}\n" +
                                "Provider: ${llmProvider.ifBlank { "gemini" }}\n" +
                                "Model: ${llmModel.ifBlank { "gemini-2.5-flash" }}",
                            color = colors.textSecondary,
                            style = MeuTheme.type.mono,
                        )
                    }
                }
                // Ping and pull results share this single line, so whichever finished last is the
                // one shown.
                pingStatus?.let { (ok, message) ->
                    Text(
                        text = message,
                        color = if (ok) colors.success else colors.danger,
                        style = MeuTheme.type.bodyS.copy(fontWeight = FontWeight.W700),
                    )
                }
                // Live connector cards with their endpoints.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.sunken)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    MeuOverline("LIVE CONNECTORS")
                    ConnectorRow(
                        label = "Gmail",
                        endpoint = "api.meu.example/api/connectors/gmail",
                        lastSync = if (state.settings.gmailConnected) "My account" else "Not linked",
                        icon = R.drawable.ic_meu_mail,
                    )
                    ConnectorRow(
                        label = "Telegram",
                        endpoint = "api.meu.example/api/connectors/telegram",
                        lastSync = if (state.settings.tokens["telegram"].isNullOrBlank()) "No token" else "Active",
                        icon = R.drawable.ic_meu_spark,
                    )
                    ConnectorRow(
                        label = "Slack",
                        endpoint = "api.meu.example/api/connectors/slack",
                        lastSync = if (state.settings.slackWorkspace.isBlank()) "No workspace" else state.settings.slackWorkspace,
                        icon = R.drawable.ic_meu_spark,
                    )
                }
            }

            // ── Device transfer QR pairing (move to a new phone keeping the same wallet) ─────
            // Export a pairing QR, or paste an `isi://pair/base64` URI captured
            // on another device.
            MeuPack {
                MeuOverline("DEVICE TRANSFER")
                Text(
                    text = "Move your wallet to another phone: export a QR code here, then on the new device tap 'Link another device' → paste the captured QR. Skips the passkey prompt entirely and starts from the saved profile.",
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    MeuPrimaryButton(
                        text = "Export as QR",
                        onClick = {
                            pairingQrUri = CardCodec.buildLinkedDevicePairingUri(repo.details.value)
                            pairingFeedback = null
                        },
                    )
                    // Copying clears earlier paste feedback but leaves the shown URI unchanged.
                    MeuPrimaryButton(
                        text = "Copy",
                        onClick = {
                            repo.copy(pairingQrUri, com.milezo.app.R.string.home_pairing_copied)
                            pairingFeedback = null
                        },
                        tone = com.milezo.app.ui.components.MeuButtonTone.OUTLINE,
                    )
                }
                MeuPasteModal(
                    label = "Linked device URI",
                    placeholder = "isi://pair/<base64>",
                    value = pastePairingUri,
                    onValueChange = { pastePairingUri = it.trim() },
                    submitLabel = "Paste URI",
                    output = pairingQrUri,
                    outputLabel = "Pairing source",
                    onSubmit = {
                        val pasted = pastePairingUri.trim()
                        if (pasted.isBlank()) {
                            pairingFeedback = false to "Paste your captured isi://pair/... URI to hand off your wallet."
                        } else {
                            // A null result means the text could not be parsed as a pairing URI,
                            // and the profile is left untouched.
                            val decoded = CardCodec.parseLinkedDevicePairingUri(pasted)
                            if (decoded == null) {
                                pairingFeedback = false to "This code is not a valid Source AI pairing URI."
                            } else {
                                // The profile is updated first, and then the QR is rebuilt from
                                // repo.details.value, so the shown URI reflects the imported
                                // profile.
                                repo.updateProfile(decoded)
                                pairingQrUri = CardCodec.buildLinkedDevicePairingUri(repo.details.value)
                                // When the decoded name is blank, the handle is used in the
                                // confirmation instead.
                                pairingFeedback = true to "Wallet linked to ${decoded.name.ifBlank { decoded.handle }}. QR refreshed."
                            }
                        }
                    },
                    secondaryLabel = "Use",
                    onLongPress = {
                        repo.copy(pairingQrUri, com.milezo.app.R.string.home_pairing_copied)
                    },
                )
                pairingFeedback?.let { (ok, msg) ->
                    Text(text = msg, color = if (ok) colors.success else colors.danger, style = MeuTheme.type.bodyS)
                }
            }

            // ── Profile — source agent identity ───────────────────────────────
            MeuPack {
                MeuOverline("PROFILE")
                MeuTextField(label = "Handle", value = handle, onValueChange = { handle = it })
                MeuTextField(label = "Display name", value = name, onValueChange = { name = it })
                MeuTextField(label = "Role", value = role, onValueChange = { role = it })
                MeuTextField(label = "Company", value = company, onValueChange = { company = it })
                MeuTextField(label = "City", value = city, onValueChange = { city = it })
                MeuTextField(label = "Bio", value = bio, onValueChange = { bio = it }, singleLine = false)
                MeuTextField(label = "Looking for", value = lookingFor, onValueChange = { lookingFor = it })
                MeuTextField(label = "Offering", value = offering, onValueChange = { offering = it })
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MeuPrimaryButton(
                        text = if (profileSaving) "Publishing…" else "Update + publish",
                        enabled = !profileSaving,
                        onClick = {
                            if (profileSaving) return@MeuPrimaryButton
                            profileSaving = true
                            profileFeedback = null
                            scope.launch {
                                runCatching {
                                    // Each check throws with its message, and runCatching turns
                                    // that message into the feedback text. Only the first failing
                                    // check is reported. Name, role, company and city may be
                                    // blank.
                                    check(handle.isNotBlank()) { "Handle is required" }
                                    check(bio.isNotBlank()) { "Bio is required" }
                                    check(lookingFor.isNotBlank()) { "Looking-for is required" }
                                    check(offering.isNotBlank()) { "Offering is required" }
                                    // Copying the current profile keeps every field not edited
                                    // here, such as the credential id, unchanged.
                                    val updated = state.profile.copy(
                                        name = name, role = role, company = company,
                                        handle = handle, city = city, bio = bio,
                                        lookingFor = lookingFor, offering = offering,
                                    )
                                    repo.updateProfile(updated)
                                }
                                    .onSuccess { profileFeedback = true to "Profile updated and published." }
                                    .onFailure { err -> profileFeedback = false to (err.message ?: "Publish failed") }
                                // This runs after both the success and the failure branch, so the
                                // button always re-enables.
                                profileSaving = false
                            }
                        },
                    )
                    if (profileSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(start = 4.dp),
                            color = colors.gold,
                        )
                    }
                }
                profileFeedback?.let { (ok, msg) ->
                    Text(
                        text = msg,
                        color = if (ok) colors.success else colors.danger,
                        style = MeuTheme.type.bodyS,
                    )
                }
            }

            // ── Portability — export of the surfaced thought stream.
            MeuPack {
                MeuOverline("PORTABILITY")
                Text(
                    text = "Export + clear the surfaced thought stream as importable JSON. Dismissed rows are not included.",
                    style = MeuTheme.type.bodyS,
                    color = colors.textSecondary,
                )
                MeuPrimaryButton(
                    text = "Export quick-ask log",
                    onClick = {
                        onExportVault("isi://quickask/export")
                    },
                )
            }
            // This trailing space keeps the last section clear of the sheet's bottom edge while
            // scrolling.
            Spacer(Modifier.height(20.dp))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Large tappable card used to preview either Cream or Forest. Renders a
 * miniature UI of each theme (page background, surface, accent chip,
 * ink text bar) so the user can pick without committing to a setting first.
 */
@Composable
private fun ThemePreviewCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    bgPage: Color,
    bgSurface: Color,
    textPrimary: Color,
    accentBg: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MeuTheme.colors
    // One interaction source drives both the click and the pressed state, so the scale below
    // follows real touches on the card.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    // Pressing shrinks the card to 96%. With the indication set to null, this is the card's only
    // visual press feedback.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        animationSpec = MeuMotionSpecs.subtlePressSpring,
        label = "theme_preview_scale",
    )
    // The border colour fades over 220 ms, but the border width below switches between 1 dp and 2
    // dp instantly.
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.gold else colors.borderSubtle,
        animationSpec = tween(220),
        label = "theme_preview_border",
    )
    // Scale comes before clip and border, so the whole card, border included, shrinks as one
    // piece.
    Column(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(20.dp),
            )
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Miniature UI preview that mirrors the theme's actual surfaces.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bgPage)
                .border(
                    width = 1.dp,
                    color = textPrimary.copy(alpha = 0.10f),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Header strip — title chip + icon.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .width(38.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(textPrimary.copy(alpha = 0.8f)),
                )
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(accentBg),
                )
            }
            // Card row — a mini surface to anchor the page tone.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bgSurface)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Box(
                    modifier = Modifier
                        .width(54.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(textPrimary.copy(alpha = 0.35f)),
                )
            }
        }
        // ── Label + radio dot in one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    text = title,
                    color = colors.textPrimary,
                    style = MeuTheme.type.titleS,
                )
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
            }
            // The dot is filled with gold and shows a check only for the selected theme. Otherwise
            // it shows the sunken colour and is empty.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.gold else colors.sunken),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    MeuIcon(
                        iconRes = R.drawable.ic_meu_check,
                        contentDescription = "Active theme",
                        tint = colors.onGold,
                        size = 12.dp,
                    )
                }
            }
        }
    }
}
