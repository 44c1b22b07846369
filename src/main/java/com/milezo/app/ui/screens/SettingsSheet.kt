/*
 * Builds the settings screen as a full-height modal bottom sheet. Each section takes its values
 * from the vault state. Editable fields are copied into local mutable states, keyed on their
 * stored values, so a stored change resets them while typing survives recomposition. Those states
 * and the coroutine scope go to the section builders: account, cloud tile, pairing, profile and
 * backup. Theme cards and the Pull button call the repository directly. A selection appears only
 * after the new state comes back through `state`, so the sheet itself keeps no copy of the chosen
 * theme. Private helpers draw the gold pill action, connector rows, clipboard copy and theme
 * preview cards.
 */
package com.milezo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.CardCodec
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.MeuThemeMode
import kotlinx.coroutines.launch

/**
 * The settings bottom sheet: passkey-backed Account, Appearance picker,
 * Modules affordance, AI Connection, device transfer QR, Profile and
 * portability export, inside a Material3 [ModalBottomSheet].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    state: MeuVaultState,
    repository: MeuRepository,
    onClose: () -> Unit,
    onOpenConnectors: () -> Unit,
    onExportBackup: (String) -> Unit,
) {
    // Theme colors are read once per composition and handed to every section builder, so all packs
    // share one palette.
    val colors = MeuTheme.colors
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    // With skipPartiallyExpanded set, the sheet opens straight to full height and has no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This is built once, when the sheet first composes. It changes only when the pairing code is
    // refreshed.
    val pairingQrUri = remember { mutableStateOf(CardCodec.buildLinkedDevicePairingUri()) }
    // Holds the text pasted into the pairing section; it starts empty and is owned here so it
    // outlives recompositions of that section.
    val pastePairingUri = remember { mutableStateOf("") }
    // Null means no pairing message; the Copy button resets it to null so an old message does not
    // stay beside a fresh copy.
    val pairingFeedback = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Keyed on the stored value: if cloudUrl changes in state, for example from a save or a pull,
    // remember runs again and drops the local edit; otherwise typed text survives recomposition.
    val cloudUrl = remember(state.settings.cloudUrl) { mutableStateOf(state.settings.cloudUrl) }
    val llmProvider = remember(state.settings.llmProvider) { mutableStateOf(state.settings.llmProvider) }
    val llmApiKey = remember(state.settings.llmApiKey) { mutableStateOf(state.settings.llmApiKey) }
    val llmModel = remember(state.settings.llmModel) { mutableStateOf(state.settings.llmModel) }
    val slackWorkspace = remember(state.settings.slackWorkspace) { mutableStateOf(state.settings.slackWorkspace) }
    // Same keyed pattern as the fields above, so a stored handle change replaces any unsaved local
    // edit.
    val telegramBotHandle = remember(state.settings.telegramBotHandle) {
        mutableStateOf(
            state.settings.telegramBotHandle,
        )
    }
    // Shared by the cloud tile, which shows it, and the Pull button below, whose refreshAccount
    // call writes its result here.
    val pingStatus = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The MutableState object itself goes to the cloud tile and to refreshAccount, while the
    // delegated var below reads and writes that same state locally.
    val pingingState = remember { mutableStateOf(false) }
    var pinging by pingingState
    // Passed only to the cloud tile, which decides when the saved banner shows.
    val settingsSavedBanner = remember { mutableStateOf(false) }
    // Profile fields use the same keyed remember, so after a pull merges a new profile each field
    // picks up the new stored value.
    val name = remember(state.profile.name) { mutableStateOf(state.profile.name) }
    val role = remember(state.profile.role) { mutableStateOf(state.profile.role) }
    val company = remember(state.profile.company) { mutableStateOf(state.profile.company) }
    val handle = remember(state.profile.handle) { mutableStateOf(state.profile.handle) }
    val city = remember(state.profile.city) { mutableStateOf(state.profile.city) }
    val bio = remember(state.profile.bio) { mutableStateOf(state.profile.bio) }
    val lookingFor = remember(state.profile.lookingFor) { mutableStateOf(state.profile.lookingFor) }
    val offering = remember(state.profile.offering) { mutableStateOf(state.profile.offering) }
    // Saving flag and feedback for the profile pack live here so they keep their values while the
    // pack recomposes.
    val profileSaving = remember { mutableStateOf(false) }
    val profileFeedback = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Busy flags and feedback for the account section are kept at sheet level and passed into its
    // content builder.
    val signingOut = remember { mutableStateOf(false) }
    val refreshingAccount = remember { mutableStateOf(false) }
    val accountFeedback = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Swiping the sheet down or tapping the scrim calls onClose, the same callback as the header's
    // Done.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = 28.dp,
            topEnd = 28.dp,
        ),
        containerColor = colors.page,
        contentColor = colors.textPrimary,
    ) {
        // The scroll modifier comes after the inset paddings, so the scrolling viewport is already
        // shrunk by them; the padding after it applies inside the scrolled content.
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
                onDone = onClose,
            )

            // ── Account / passkey (cross-reboot badge + cloud sync state) ─────
            PackTileContent(state, colors)
            // The account builder returns a composable function, which the trailing (this) applies
            // to this lambda's receiver so its rows are emitted inside the pack.
            MeuPack {
                SettingsSheetColumnContent(
                    state = state,
                    colors = colors,
                    scope = scope,
                    repository = repository,
                    onDismiss = onClose,
                    refreshingAccount = refreshingAccount,
                    signingOut = signingOut,
                    accountFeedback = accountFeedback,
                )(this)
            }

            // ── Appearance — live theme preview cards ─────────────────────────
            // Each card shows the page, surface, accent and ink of its theme;
            // tapping a card switches the theme.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The overline labels the two side-by-side cards below.
                MeuOverline("APPEARANCE")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The selected flag comes only from state.settings.theme, so the card turns
                    // selected after repository.setTheme updates the state, not on tap. The haptic
                    // fires before the write.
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
                            repository.setTheme(MeuThemeMode.CREAM)
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Both cards use weight(1f), so they split the row width equally after the 12
                    // dp gap.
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
                            repository.setTheme(MeuThemeMode.FOREST)
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // ── Modules entry point — opens the picker sheet ──────────────────
            // Shows how many connectors are currently on.
            MeuPack {
                // The clip comes before clickable and background, so both the hit area and the
                // fill follow the 12 dp rounded corners. With indication null, a press gives only
                // the haptic tick and no ripple.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // The haptic fires before the callback, so the tick is felt even if
                            // opening the picker replaces this sheet.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onOpenConnectors()
                        }
                        .background(colors.accentSoft)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    MeuOverline("MODULES")
                    // Counts enabled modules against the list size: three enabled out of five
                    // gives "3 of 5 connector(s) on", and an empty list gives "0 of 0".
                    Text(
                        text = "${state.modules.count { it.enabled }} of ${state.modules.size} connector(s) on",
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
            SettingsSheetCloudSyncTile(
                c = colors,
                llmProviderState = llmProvider,
                cloudUrlState = cloudUrl,
                scope = scope,
                llmApiKeyState = llmApiKey,
                llmModelState = llmModel,
                slackWorkspaceState = slackWorkspace,
                telegramHandleState = telegramBotHandle,
                repo = repository,
                state = state,
                pingStatusState = pingStatus,
                pingingState = pingingState,
                settingsSavedBannerState = settingsSavedBanner,
            )(this)
            // Holds the manual cloud pull and a read-only summary of each connector's link state.
            MeuPack {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pill is tappable only when no pull is running and the profile has a
                    // non-blank credentialId, so a second pull cannot start while one is in
                    // flight.
                    MeuPressable(
                        onClick = {
                            scope.launch {
                                // Setting the flag before the suspending call disables the pill
                                // and swaps its label to "Pulling…" for as long as the pull runs.
                                pinging = true
                                // The pull fetches the account from the cloud and merges its
                                // profile; its result lands in the ping line of the tile above.
                                refreshAccount(state, repository, pingStatus, pingingState)
                                // Clears the flag after refreshAccount returns, which re-enables
                                // the pill.
                                pinging = false
                            }
                        },
                        enabled = !pinging && state.profile.credentialId.isNotBlank(),
                    ) {
                        // The label follows the same flag as the pill's enabled check, so it reads
                        // "Pulling…" exactly while tapping is off.
                        Text(text = if (pinging) "Pulling…" else "Pull from cloud", color = colors.gold)
                    }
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
                    // The endpoint strings below are fixed display text; only the right-hand
                    // status comes from state.
                    MeuOverline("LIVE CONNECTORS")
                    // Gmail shows "My account" when gmailConnected is true, and "Not linked"
                    // otherwise.
                    ConnectorRow(
                        label = "Gmail",
                        endpoint = "api.meu.example/api/connectors/gmail",
                        lastSync = if (state.settings.gmailConnected) "My account" else "Not linked",
                        icon = R.drawable.ic_meu_mail,
                    )
                    // Telegram shows "Active" whenever the stored handle is non-blank. A
                    // whitespace-only handle still counts as blank and shows "No token".
                    ConnectorRow(
                        label = "Telegram",
                        endpoint = "api.meu.example/api/connectors/telegram",
                        lastSync = if (state.settings.telegramBotHandle.isBlank()) "No token" else "Active",
                        icon = R.drawable.ic_meu_spark,
                    )
                    // Slack shows the workspace name itself when one is stored, so "acme" displays
                    // as "acme". A blank value shows "No workspace".
                    ConnectorRow(
                        label = "Slack",
                        endpoint = "api.meu.example/api/connectors/slack",
                        lastSync = if (state.settings.slackWorkspace.isBlank()) "No workspace" else state.settings.slackWorkspace,
                        icon = R.drawable.ic_meu_spark,
                    )
                }
            }

            // ── Device transfer QR pairing (move to a new phone keeping the same wallet) ─────
            // Export a pairing QR, or paste a `meu-link://pair` code captured
            // on another device.
            MeuPack {
                // The section uses one QR URI: the pairing section draws and edits it, and the
                // Copy button below reads it.
                MeuOverline("DEVICE TRANSFER")
                Text(
                    text = "Move your wallet to another phone: export a QR code here, then on the new device tap 'Link another device' → paste the captured QR. Skips the passkey prompt entirely and starts from the saved profile.",
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
                // The pairing section gets the repository and all three pairing states, so it can
                // replace the QR URI, read the pasted code and set the feedback that Copy clears.
                PairingSectionContent(repository, pairingQrUri, pastePairingUri, pairingFeedback, colors)
                // Copies whatever URI is current at tap time, so a refreshed code is what lands on
                // the clipboard. It also shows the home_pairing_copied toast.
                MeuButton(
                    label = "Copy",
                    onClick = {
                        context.copy(pairingQrUri.value, R.string.home_pairing_copied)
                        pairingFeedback.value = null
                    },
                    variant = MeuButtonVariant.SECONDARY,
                )
            }

            // ── Profile — source agent identity ───────────────────────────────
            ProfilePack(state, handle, name, role, city, bio, company, lookingFor, offering, colors, scope, repository, profileFeedback, profileSaving)

            // ── Portability — export of the vault backup.
            BackupPack(colors, onExportBackup, repository)
            // Leaves trailing room below the last pack so it can scroll clear of the sheet's
            // bottom edge.
            Spacer(Modifier.height(20.dp))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Gold text action: the whole pill is tappable and dims while [enabled] is false.
 */
@Composable
private fun MeuPressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The clip comes before clickable, so the touch area and ripple follow the full-radius pill.
    // The padding sits inside clickable, so the padded area is tappable too. When enabled is
    // false, taps are ignored and the pill drops to half opacity.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The caller supplies the content and chooses its own text color; the gold comes from the
        // call sites.
        content()
    }
}

/**
 * One live connector: icon, name and endpoint, with its link state at the end.
 */
@Composable
private fun ConnectorRow(label: String, endpoint: String, lastSync: String, icon: Int) {
    // Reads the current theme itself rather than taking colors as a parameter.
    val colors = MeuTheme.colors
    // The weighted middle column takes all remaining width, which pushes the status text to the
    // row's end.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, with a null description, because the label beside it names the
        // connector.
        MeuIcon(iconRes = icon, contentDescription = null, tint = colors.gold, size = 14.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = colors.textPrimary, style = MeuTheme.type.labelM)
            Text(text = endpoint, color = colors.textTertiary, style = MeuTheme.type.monoS)
        }
        // The status text is passed in already worded, so this row has no logic of its own.
        Text(text = lastSync, color = colors.textSecondary, style = MeuTheme.type.labelS)
    }
}

/**
 * Puts [text] on the clipboard and confirms it with the [messageRes] toast.
 */
private fun Context.copy(text: String, messageRes: Int) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
        ?.setPrimaryClip(ClipData.newPlainText(getString(messageRes), text))
    // The clip label and the toast use the same string resource. If the service is not a
    // ClipboardManager, the ?. skips the copy, but the toast still shows.
    Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
}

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
    // The outer card uses the current theme's colors, while the miniature inside uses the colors
    // passed in, so each card previews its own theme whichever theme is active.
    val colors = MeuTheme.colors
    // One interaction source is shared by clickable and the pressed-state collector, so the scale
    // reacts to the card's own presses.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    // While pressed, the card eases to 96% size with the shared press spring, and springs back to
    // 100% on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        animationSpec = MeuMotionSpecs.subtlePressSpring,
        label = "theme_preview_scale",
    )
    // The border color fades to gold over 220 ms on selection. The border width in the modifier
    // below switches between 1 and 2 dp at once.
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.gold else colors.borderSubtle,
        animationSpec = tween(220),
        label = "theme_preview_border",
    )
    // Scale is applied first, so the whole card, border included, shrinks on press. Because
    // indication is null, that scale is the only visual press feedback.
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
                // A 38 by 6 dp bar at 80% ink stands in for a header title.
                Box(
                    modifier = Modifier
                        .width(38.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
                        .background(textPrimary.copy(alpha = 0.8f)),
                )
                // A 10 dp dot in the theme's accent color stands in for a header icon.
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
                // A 54 by 5 dp line at 35% ink stands in for body text on the surface tone.
                Box(
                    modifier = Modifier
                        .width(54.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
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
            // Title and subtitle use the active theme's text colors, not the previewed theme's.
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
            // The 20 dp radio dot is gold when the card is selected and sunken otherwise.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.gold else colors.sunken),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon appears only on the selected card. Its "Active theme" description
                // is what accessibility services announce for it.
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
