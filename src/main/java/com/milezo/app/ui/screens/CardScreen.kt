/*
 * Renders the visiting-card screen for the active persona in the vault state. The user can switch
 * personas, flip the card to reveal a QR code, share it as text, prepare an NFC exchange, edit the
 * card in one bottom sheet and paste in someone else's card in another. The active card feeds
 * CardCodec twice: its encoded URI becomes the QR payload and the NFC payload, while its shareable
 * text goes to the host's share callback. Persona selection and card import go through the
 * repository, and the new data comes back through the next state. Screen-level flags (flip,
 * editing, importing, NFC banner, import feedback) are held in remembered state. The edit sheet
 * receives some of these as MutableState objects, so it can close itself and report feedback.
 */
package com.milezo.app.ui.screens

import android.nfc.NfcAdapter
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.adapters.AndroidNfcHardwareProvider
import com.milezo.app.adapters.NfcCardAdapter
import com.milezo.app.adapters.NfcExchangeResult
import com.milezo.app.data.CardCodec
import com.milezo.app.data.CardEntity
import com.milezo.app.data.CardImportResult
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuLineIcons
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuSegmentedTabs
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuStaggeredEntrance
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.frauncesItalicFamily
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuQrCode
import com.milezo.app.ui.components.MeuSilkBackdrop
import com.milezo.app.ui.theme.MeuDesignTokens

/**
 * Needs the Material3 experimental opt-in because it uses ModalBottomSheet and its sheet state.
 * The host owns the share action: this screen only builds the text and passes it to onShareCard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardScreen(state: MeuVaultState, repository: MeuRepository, onShareCard: (String) -> Unit) {
  val repo = repository
  val colors = MeuTheme.colors
  val context = LocalContext.current
  val haptic = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()

  val cards = state.cards
  // When the state has no active card, a "Work" card is built from the profile so the screen
  // always has something to show. Its name falls back to "MEU Member" when the profile name is
  // blank, and its email is empty, so the back face shows no email line.
  val activeCard = state.activeCard ?: CardEntity(
    id = "card_work", persona = "Work", fullName = state.profile.name.ifBlank { "MEU Member" },
    role = state.profile.role, company = state.profile.company, handle = state.profile.handle,
    email = "", lookingFor = state.profile.lookingFor, offering = state.profile.offering, active = true,
  )
  // indexOfFirst returns -1 when the shown card is not in the list, for example the fallback card
  // above. Coercing to 0 keeps the tab index valid: with cards [a, b] and no match, -1 becomes 0
  // and the first tab is highlighted.
  val activeIndex = cards.indexOfFirst { it.id == activeCard.id }.coerceAtLeast(0)
  // The URI is re-encoded only when activeCard changes, not on every recomposition. Both the QR on
  // the back face and the NFC exchange use this same string.
  val cardUri = remember(activeCard) { CardCodec.encodeCardUri(activeCard) }

  // The flip state is not keyed to the card, so switching persona keeps the card on whichever face
  // it was showing.
  var flipped by remember { mutableStateOf(false) }
  // The state object is kept separate from the `editing` delegate below so that it can be passed
  // to the edit sheet, which closes itself by writing to it.
  val editingState = remember { mutableStateOf(false) }
  var editing by editingState
  var importing by remember { mutableStateOf(false) }
  // Holds a success flag and a message; null hides the NFC banner. Switching persona clears it,
  // because the message described the previous card's exchange.
  var nfcBanner by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // Shared with the edit sheet and the import sheet's feedback view. Any of them can set or read
  // the last outcome through this one holder.
  val importFeedbackState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  var importFeedback by importFeedbackState

  // statusBarsPadding comes before verticalScroll, so the status-bar inset stays outside the
  // scrolling area. The content padding comes after it, so that padding scrolls with the content.
  Column(
    modifier = Modifier.fillMaxSize().background(colors.page)
      .statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      // Builds a two-part headline in which only "card." uses the italic display family.
      Text(
        buildAnnotatedString { append("Visiting "); withStyle(SpanStyle(fontFamily = frauncesItalicFamily)) { append("card.") } },
        style = MeuTheme.type.headlineM,
        color = colors.textPrimary,
      )
      // Setting `editing` to true is all the pill does; that flag mounts the edit sheet further
      // down.
      Box(
        modifier = Modifier.clip(RoundedCornerShape(MeuDesignTokens.radiusFull)).background(colors.surface)
          .border(1.dp, colors.borderSubtle, RoundedCornerShape(MeuDesignTokens.radiusFull))
          .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); editing = true }
          .padding(horizontal = 14.dp, vertical = 8.dp),
      ) { Text("Edit", style = MeuTheme.type.labelM, color = colors.textPrimary) }
    }

    // Persona card-tab switching — swap which persona card is the shareable one.
    if (cards.size >= 2) {
      // Tabs are listed in the same order as `cards`, so a tab index maps straight back to a card.
      // getOrNull ignores an out-of-range index. The repository call does not update anything here
      // directly: the newly selected card arrives through `state` on a later recomposition.
      MeuSegmentedTabs(
        tabs = cards.map { it.persona },
        selectedIndex = activeIndex,
        onSelect = { idx ->
          cards.getOrNull(idx)?.let { repo.selectActiveCard(it.id) }
          nfcBanner = null
        },
      )
    }

    // The visiting-card flip — tap to toggle between the front and the back.
    MeuStaggeredEntrance(index = 0) {
      // Receives the profile name as a fallback for a blank card name, and the encoded URI for the
      // QR code on the back.
      TactileVisitingCardFlip(
        entity = activeCard,
        fallbackName = state.profile.name,
        qrPayload = cardUri,
        flipped = flipped,
        verified = state.profile.verified,
        onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); flipped = !flipped },
      )
    }

    // The seal block appears if either the passkey fingerprint or the profile hash is set. Inside
    // it, the hash line and the biometric-status line each show only when their own value is
    // non-blank.
    if (state.profile.passkeyFingerprint.isNotBlank() || state.profile.profileHash.isNotBlank()) {
      MeuStaggeredEntrance(index = 1) {
        MeuPack {
          // Identity-seal glyph: a check on a filled circle.
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
              modifier = Modifier.size(18.dp)
                .background(colors.accent, RoundedCornerShape(MeuDesignTokens.radiusFull)),
              contentAlignment = Alignment.Center,
            ) {
              Icon(MeuLineIcons.check, null, modifier = Modifier.size(11.dp), tint = colors.page)
            }
            Text("Passkey-sealed profile", style = MeuTheme.type.labelM, color = colors.textPrimary)
          }
          // Only the first 18 characters of the hash are shown; a shorter hash is shown in full.
          if (state.profile.profileHash.isNotBlank()) Text("Identity seal ${state.profile.profileHash.take(18)}", style = MeuTheme.type.bodyS, color = colors.textSecondary)
          if (state.profile.passkeyBiometricStatus.isNotBlank()) Text(state.profile.passkeyBiometricStatus, style = MeuTheme.type.bodyS, color = colors.textTertiary)
        }
      }
    }

    // Entrance index 2 is used even when the seal block at index 1 is absent, so the stagger
    // timing of this group does not depend on whether that block exists.
    MeuStaggeredEntrance(index = 2) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // Shares the text form from CardCodec.toShareableText, not the URI that the QR and NFC
          // use.
          MeuButton("Share Card", { onShareCard(CardCodec.toShareableText(activeCard)) }, Modifier.weight(1f), MeuButtonVariant.PRIMARY, MeuButtonSize.LG, icon = R.drawable.ic_meu_share)
          // A new provider and adapter are built on every tap from the platform's default
          // NfcAdapter, which is null on devices without NFC. Whatever prepareCardExchange returns
          // sets the banner. Only ReadyForTap marks it as a success, which tints the message with
          // the accent colour. A Blocked result shows the adapter's own warning text.
          MeuButton(
            label = "NFC Tap",
            onClick = {
              val provider = AndroidNfcHardwareProvider(NfcAdapter.getDefaultAdapter(context))
              // Every exchange result maps to a friendly status message.
              val adapter = NfcCardAdapter(provider)
              val status = when (val result = adapter.prepareCardExchange(cardUri)) {
                is NfcExchangeResult.ReadyForTap -> true to "Ready to tap — hold phones back-to-back to share your card."
                // No NFC active right now — the card's own QR flip covers this exchange.
                is NfcExchangeResult.FallbackToQr -> false to "NFC isn't active right now — flip your card to share via QR instead."
                is NfcExchangeResult.Blocked -> false to result.warning
                is NfcExchangeResult.Rejected -> false to "Your card has a lot of text — trim a few words to tap over NFC."
              }
              nfcBanner = status
            },
            modifier = Modifier.weight(1f), variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.LG, icon = R.drawable.ic_meu_link,
          )
        }
        // Opens the import sheet; the sheet's draft text starts empty each time it opens.
        MeuButton("Receive a Card", { importing = true }, Modifier.fillMaxWidth(), MeuButtonVariant.GHOST, MeuButtonSize.MD, icon = R.drawable.ic_meu_scan)
      }
    }

    // The banner expands in whenever nfcBanner becomes non-null and collapses when it is cleared,
    // which happens on a persona switch.
    AnimatedVisibility(visible = nfcBanner != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
      nfcBanner?.let { (ok, message) ->
        MeuPack {
          Text(message, style = MeuTheme.type.labelM, color = if (ok) MeuTheme.colors.accent else MeuTheme.colors.textSecondary)
        }
      }
    }

    // The check glyph is drawn for any feedback; only the message colour depends on the applied
    // flag.
    AnimatedVisibility(visible = importFeedback != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
      importFeedback?.let { (applied, message) ->
        MeuPack {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
              modifier = Modifier.size(18.dp)
                .background(MeuTheme.colors.accent, RoundedCornerShape(MeuDesignTokens.radiusFull)),
              contentAlignment = Alignment.Center,
            ) { Icon(MeuLineIcons.check, null, modifier = Modifier.size(11.dp), tint = MeuTheme.colors.page) }
            Text(message, style = MeuTheme.type.labelM, color = if (applied) MeuTheme.colors.accent else MeuTheme.colors.textSecondary)
          }
        }
      }
    }

    // Leaves 104dp plus the navigation-bar inset at the bottom, so the last content can scroll up
    // clear of that area.
    Spacer(Modifier.navigationBarsPadding().height(104.dp))
  }

  // Edit the active persona card in a bottom sheet.
  if (editing) {
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-open state first.
    val editState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The draft fields are re-created whenever the active card or profile changes, so a state
    // update while the sheet is open resets any unsaved typing. Each card field falls back to the
    // profile when it is blank: a card with role "" and profile role "Designer" opens with
    // "Designer".
    val name = remember(activeCard, state.profile) { mutableStateOf(activeCard.fullName.ifBlank { state.profile.name }) }
    val role = remember(activeCard, state.profile) { mutableStateOf(activeCard.role.ifBlank { state.profile.role }) }
    val company = remember(activeCard, state.profile) { mutableStateOf(activeCard.company.ifBlank { state.profile.company }) }
    val handle = remember(activeCard, state.profile) { mutableStateOf(activeCard.handle.ifBlank { state.profile.handle }) }
    // City and bio exist only on the profile, so they are keyed on the profile alone.
    val city = remember(state.profile) { mutableStateOf(state.profile.city) }
    val bio = remember(state.profile) { mutableStateOf(state.profile.bio) }
    // Email, lookingFor and offering come only from the card, with no profile fallback.
    val email = remember(activeCard) { mutableStateOf(activeCard.email) }
    val lookingFor = remember(activeCard) { mutableStateOf(activeCard.lookingFor) }
    val offering = remember(activeCard) { mutableStateOf(activeCard.offering) }
    // The sheet sets this while a save is in flight; the dismiss handler below reads it to refuse
    // closing until the save finishes.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition from the current draft, so validation and the hash preview
    // always use the normalized form rather than the raw text typed.
    val normalizedHandle = com.milezo.app.data.MeuPasskeyCrypto.normalizeHandle(handle.value)
    // Validation covers only name, handle, role, city and bio; company, email, lookingFor and
    // offering are not passed in.
    val profileValidation = com.milezo.app.data.MeuPasskeyCrypto.validateCompulsoryProfile(name.value, normalizedHandle, role.value, city.value, bio.value)
    // The preview hash is recomputed only when one of its keys changes. Editing company, email,
    // lookingFor or offering leaves the preview unchanged because they are not among its inputs.
    val previewHash = remember(state.profile.accountId, state.profile.credentialId, name.value, normalizedHandle, role.value, city.value, bio.value) {
      com.milezo.app.data.MeuPasskeyCrypto.computeProfileHash(
        state.profile.accountId,
        state.profile.credentialId,
        name.value,
        normalizedHandle,
        role.value,
        city.value,
        bio.value,
      )
    }

    // Swipe or scrim dismissal is ignored while `saving` is true. Otherwise it just clears
    // `editing`, and the drafts above leave the composition with the sheet.
    ModalBottomSheet(
      onDismissRequest = { if (!saving.value) editing = false },
      sheetState = editState,
      shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
      containerColor = colors.page,
      contentColor = colors.textPrimary,
    ) {
      // The drafts are passed as MutableState so the sheet's edits write straight back into this
      // scope. showEditSheet and importFeedback let the sheet close itself and post its result to
      // the shared feedback banner.
      CardScreenEditSheet(
        activeCard = activeCard,
        state = state,
        fullName = name,
        validation = profileValidation,
        handle = handle,
        role = role,
        city = city,
        bio = bio,
        company = company,
        email = email,
        lookingFor = lookingFor,
        offering = offering,
        editError = error,
        previewHash = previewHash,
        colors = colors,
        syncingCard = saving,
        normHandle = normalizedHandle,
        scope = scope,
        repo = repo,
        showEditSheet = editingState,
        importFeedback = importFeedbackState,
      )
    }
  }

  // cardText and importError are remembered inside this branch, so they are discarded when the
  // sheet closes and start empty the next time it opens.
  if (importing) {
    val importState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var cardText by remember { mutableStateOf("") }
    var importError by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
      onDismissRequest = { importing = false },
      sheetState = importState,
      shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
      containerColor = colors.page,
      contentColor = colors.textPrimary,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        MeuSheetHeader(
          "Receive a card",
          subtitle = "Paste a shared MEU card code or contact card from someone you met. Device-linking codes are blocked here automatically.",
        )
        // The result of the last import stays in view while the next card is pasted.
        AnimatedVisibility(visible = importFeedback != null) { ImportFeedbackContent(importFeedbackState) }
        // Any edit clears importError, so a stale error never stays under changed text.
        MeuTextField(
          "Shared card code or text",
          cardText,
          { cardText = it; importError = null },
          placeholder = "Paste shared card here...",
          singleLine = false,
          minLines = 3,
          error = importError,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // Closing does not change importFeedback; an earlier result remains visible on the main
          // screen.
          MeuButton("Cancel", { importing = false }, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
          MeuButton(
            "Save to People",
            {
              // The untrimmed text is passed to the repository; trimming is used only to enable
              // the button. On success the feedback is set and the sheet closes. A blocked or
              // unreadable paste keeps the sheet open with the text intact and shows the error
              // under the field.
              when (val result = repo.importCardUri(cardText)) {
                is CardImportResult.Imported -> {
                  importFeedback = true to result.summary
                  importing = false
                }
                is CardImportResult.HijackBlocked -> importError = "That looks like a device-linking code, not a visiting card. Blocked for your safety."
                is CardImportResult.Failed -> importError = "Couldn't read a visiting card from that text. Ask them to share their MEU card again."
              }
            },
            Modifier.weight(1f),
            size = MeuButtonSize.MD,
            enabled = cardText.trim().isNotEmpty(),
          )
        }
        // Adds extra room below the buttons before the sheet's bottom edge.
        Spacer(Modifier.height(10.dp))
      }
    }
  }
}

// Flip card composable: press and flip animations, the front face with name, subtitle and handle,
// and the back face with the offline QR code and details.
@Composable
private fun TactileVisitingCardFlip(
    entity: CardEntity,
    fallbackName: String,
    qrPayload: String,
    flipped: Boolean,
    verified: Boolean,
    onClick: () -> Unit,
) {
    // The same interaction source is given to clickable below, so its press state drives the
    // scale. Because indication is null, the shrink is the only visual feedback for a press.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Shrinks the card to 97.5% while it is pressed and springs back when released.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.975f else 1f,
        animationSpec = MeuMotionSpecs.subtlePressSpring,
        label = "vcard_press_scale",
    )
    // The angle springs between 0° and 180°. Reversing a flip mid-way starts from the current
    // angle, not from an end.
    val flipRotation by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = MeuMotionSpecs.cardFlipSpring,
        label = "vcard_flip_rotation",
    )
    // Faces swap at 90°, when the card is edge-on and neither face can be seen. At 120° the back
    // is drawn; at 60° the front is.
    val showBack = flipRotation > 90f
    // Tries the card name, then the profile name, then "MEU Member", taking the first that is not
    // blank.
    val displayName = entity.fullName.ifBlank { fallbackName.ifBlank { "MEU Member" } }
    // Blank parts are dropped before joining. Role "Designer" with a blank company gives
    // "Designer"; with company "Studio" it gives "Designer · Studio"; with both blank it gives "",
    // which hides the line.
    val descriptor = listOf(entity.role, entity.company).filter { it.isNotBlank() }.joinToString(" · ")
    // Only one leading "@" is removed: "@@x" becomes "@x".
    val handleClean = entity.handle.removePrefix("@")
    val shape = RoundedCornerShape(26.dp)

    // The order matters here. Scale and shadow are applied before the rotation layer, and clip and
    // clickable after it, so the hit area and rounded clip turn with the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .scale(pressScale)
            .shadow(
                elevation = 12.dp,
                shape = shape,
                ambientColor = MeuDesignTokens.FOREST_950.copy(alpha = 0.22f),
                spotColor = MeuDesignTokens.FOREST_950.copy(alpha = 0.28f),
            )
            .graphicsLayer {
                rotationY = flipRotation
                // Scaling the camera distance by screen density keeps the 3D perspective of the
                // flip similar across screen densities.
                cameraDistance = density * 14f
            }
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The back face is counter-rotated by 180° on its own layer. When the outer box is at
        // 180°, the two rotations cancel and the back's text and QR read the right way round
        // rather than mirrored.
        if (!showBack) {
            // Silk foil front
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 368.dp)
                    .clip(shape)
                    .border(
                        width = 1.25.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                MeuDesignTokens.GOLD_300.copy(alpha = 0.55f),
                                MeuDesignTokens.GOLD_500.copy(alpha = 0.18f),
                                MeuDesignTokens.GOLD_400.copy(alpha = 0.42f),
                            ),
                        ),
                        shape = shape,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // matchParentSize fills the box behind the column without taking part in measuring
                // it, so the backdrop never changes the card's height.
                MeuSilkBackdrop(
                    modifier = Modifier.matchParentSize(),
                    intensity = 1.05f,
                )
                // Both faces share the 368dp minimum height. SpaceBetween pins the header row to
                // the top and the footer row to the bottom, with the seal and name between them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 368.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MeuOverline(
                            text = entity.persona.uppercase() + " CARD",
                            color = MeuDesignTokens.FOREST_200.copy(alpha = 0.8f),
                        )
                        // The badge appears on both faces when the profile is verified.
                        if (verified) MeuBadge(label = "Verified", tone = MeuBadgeTone.VERIFIED_GOLD)
                    }
                    Column(
                        modifier = Modifier.padding(vertical = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(98.dp)
                                .clip(shape)
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            MeuDesignTokens.FOREST_950.copy(alpha = 0.78f),
                                            MeuDesignTokens.FOREST_900.copy(alpha = 0.58f),
                                        ),
                                    ),
                                )
                                .border(
                                    width = 1.dp,
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            MeuDesignTokens.FOREST_950.copy(alpha = 0.90f),
                                            MeuDesignTokens.GOLD_400.copy(alpha = 0.32f),
                                        ),
                                    ),
                                    shape = shape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            MeuIcon(
                                iconRes = R.drawable.ic_meu_seal,
                                contentDescription = "Debossed MEU Seal",
                                size = 50.dp,
                                tint = MeuDesignTokens.STONE_100,
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                displayName,
                                style = MeuTheme.type.headlineM,
                                color = MeuDesignTokens.STONE_100,
                                textAlign = TextAlign.Center,
                            )
                            // The front limits the descriptor to one line with an ellipsis; the
                            // back face shows it without that limit.
                            if (descriptor.isNotBlank()) {
                                Text(
                                    descriptor,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_200,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Without a handle, the footer reads "offline card" in place of the handle
                        // link.
                        Text(
                            text = if (handleClean.isNotBlank()) "vcard.example/$handleClean" else "offline card",
                            color = MeuDesignTokens.FOREST_300,
                            style = MeuTheme.type.monoS,
                        )
                        Text(
                            "TAP TO FLIP",
                            color = MeuDesignTokens.GOLD_400,
                            style = MeuTheme.type.monoS.copy(letterSpacing = 1.4.sp),
                        )
                    }
                }
            }
        } else {
            // Stone back
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 368.dp)
                    .graphicsLayer { rotationY = 180f }
                    .clip(shape)
                    .background(MeuDesignTokens.STONE_50)
                    .border(1.dp, MeuDesignTokens.STONE_300, shape)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1f lets the text column take all the width the badge does not need,
                    // with 10dp kept clear beside it.
                    Column(modifier = Modifier.weight(1f).padding(end = 10.dp), verticalArrangement = Arrangement.Top) {
                        Text(
                            displayName,
                            style = MeuTheme.type.headlineM,
                            color = MeuDesignTokens.FOREST_800,
                        )
                        if (descriptor.isNotBlank()) {
                            Text(
                                descriptor,
                                style = MeuTheme.type.bodyS,
                                color = MeuDesignTokens.STONE_700,
                            )
                        }
                        // Email appears only on the back face, and only when it is not blank.
                        if (entity.email.isNotBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                entity.email,
                                style = MeuTheme.type.monoS,
                                color = MeuDesignTokens.STONE_600,
                            )
                        }
                    }
                    if (verified) MeuBadge(label = "Verified", tone = MeuBadgeTone.VERIFIED_GOLD)
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Draws the encoded card URI. Its background matches the back face colour, so
                    // the code blends into the card.
                    MeuQrCode(
                        data = qrPayload,
                        color = MeuDesignTokens.FOREST_800,
                        background = MeuDesignTokens.STONE_50,
                        modifier = Modifier.size(204.dp),
                        contentDescription = "Scannable MEU visiting card QR for $displayName",
                    )
                    Text(
                        "Scan offline with any camera",
                        style = MeuTheme.type.bodyS,
                        color = MeuDesignTokens.STONE_600,
                        textAlign = TextAlign.Center,
                    )
                }
                // The divider and the needs/offers row appear only if at least one of the two is
                // set. Each present column has weight 1f, so when only one is set it fills the
                // whole row.
                if (entity.lookingFor.isNotBlank() || entity.offering.isNotBlank()) {
                    HorizontalDivider(thickness = 1.dp, color = MeuDesignTokens.STONE_200)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (entity.lookingFor.isNotBlank()) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                MeuOverline(
                                    text = "LOOKING FOR",
                                    color = MeuDesignTokens.GOLD_700,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    entity.lookingFor,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_800,
                                )
                            }
                        }
                        if (entity.offering.isNotBlank()) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                MeuOverline(
                                    text = "OFFERING",
                                    color = MeuDesignTokens.GOLD_700,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    entity.offering,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_800,
                                )
                            }
                        }
                    }
                }
                // This divider is always drawn, to set the footer apart.
                HorizontalDivider(thickness = 1.dp, color = MeuDesignTokens.STONE_200)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the front, the back footer falls back to the persona name when there
                    // is no handle.
                    Text(
                        text = if (handleClean.isNotBlank()) "vcard.example/$handleClean" else entity.persona,
                        color = MeuDesignTokens.STONE_700,
                        style = MeuTheme.type.monoS,
                    )
                    Text(
                        "TAP TO FLIP BACK",
                        color = MeuDesignTokens.GOLD_700,
                        style = MeuTheme.type.monoS.copy(letterSpacing = 1.2.sp),
                    )
                }
            }
        }
    }
}
