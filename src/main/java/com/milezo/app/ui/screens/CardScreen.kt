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
import com.milezo.app.data.PasskeyProfileResult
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardScreen(state: MeuVaultState, repo: MeuRepository, onShareCard: (String) -> Unit) {
  val colors = MeuTheme.colors
  val context = LocalContext.current
  val haptic = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()

  val cards = state.cards
  val activeCard = state.activeCard ?: CardEntity(
    id = "card_work", persona = "Work", fullName = state.profile.name.ifBlank { "MEU Member" },
    role = state.profile.role, company = state.profile.company, handle = state.profile.handle,
    email = "", lookingFor = state.profile.lookingFor, offering = state.profile.offering, isActive = true,
  )
  // indexOfFirst gives -1 when the active card is not in the list, such as the built-in fallback
  // card, so the tabs then highlight the first persona instead.
  val activeIndex = cards.indexOfFirst { it.id == activeCard.id }.coerceAtLeast(0)
  // The card URI is re-encoded only when the active card changes, and the same URI feeds both the
  // flip's back side and the NFC exchange.
  val cardUri = remember(activeCard) { CardCodec.encodeCardUri(activeCard) }

  var flipped by remember { mutableStateOf(false) }
  var editing by remember { mutableStateOf(false) }
  var importing by remember { mutableStateOf(false) }
  // The first value picks the accent colour for success; the second is the message shown.
  var nfcBanner by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // This banner is shared by profile saves and card imports.
  var importFeedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

  Column(
    modifier = Modifier.fillMaxSize().background(colors.page)
      .statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      Text(
        buildAnnotatedString { append("Visiting "); withStyle(SpanStyle(fontFamily = frauncesItalicFamily)) { append("card.") } },
        style = MeuTheme.type.headlineM,
        color = colors.textPrimary,
      )
      Box(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(colors.surface)
          .border(1.dp, colors.borderSubtle, RoundedCornerShape(999.dp))
          .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); editing = true }
          .padding(horizontal = 14.dp, vertical = 8.dp),
      ) { Text("Edit", style = MeuTheme.type.labelM, color = colors.textPrimary) }
    }

    // Persona card-tab switching — swap which persona card is the shareable one.
    if (cards.size >= 2) {
      MeuSegmentedTabs(
        tabs = cards.map { it.persona },
        selectedIndex = activeIndex,
        onSelect = { idx ->
          cards.getOrNull(idx)?.let { repo.setActiveCard(it.id) }
          nfcBanner = null
        },
      )
    }

    // The visiting-card flip — tap to toggle between the front and the back.
    MeuStaggeredEntrance(index = 0) {
      TactileVisitingCardFlip(
        card = activeCard,
        name = state.profile.name,
        cardUri = cardUri,
        flipped = flipped,
        onFlip = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); flipped = !flipped },
      )
    }

    // The seal panel appears when either a passkey fingerprint or a profile hash is present, so
    // the hash line below can still be absent.
    if (state.profile.passkeyFingerprint.isNotBlank() || state.profile.profileHash.isNotBlank()) {
      MeuStaggeredEntrance(index = 1) {
        MeuPack {
          // Identity-seal glyph: a check on a filled circle.
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
              modifier = Modifier.size(18.dp)
                .background(colors.accent, RoundedCornerShape(999.dp)),
              contentAlignment = Alignment.Center,
            ) {
              Icon(MeuLineIcons.check, null, modifier = Modifier.size(11.dp), tint = colors.page)
            }
            Text("Passkey-sealed profile", style = MeuTheme.type.labelM, color = colors.textPrimary)
          }
          // Only the first 18 characters of the hash are shown; a shorter hash shows in full.
          if (state.profile.profileHash.isNotBlank()) Text("Identity seal ${state.profile.profileHash.take(18)}", style = MeuTheme.type.bodyS, color = colors.textSecondary)
          if (state.profile.passkeyBiometricStatus.isNotBlank()) Text(state.profile.passkeyBiometricStatus, style = MeuTheme.type.bodyS, color = colors.textTertiary)
        }
      }
    }

    MeuStaggeredEntrance(index = 2) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // Sharing sends the card's shareable text rather than the encoded card URI used for NFC
          // and the QR flip.
          MeuButton("Share Card", { onShareCard(CardCodec.toShareableText(activeCard)) }, Modifier.weight(1f), MeuButtonVariant.PRIMARY, MeuButtonSize.LG, leftIcon = R.drawable.ic_meu_share)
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
            modifier = Modifier.weight(1f), variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.LG, leftIcon = R.drawable.ic_meu_link,
          )
        }
        MeuButton("Receive a Card", { importing = true }, Modifier.fillMaxWidth(), MeuButtonVariant.GHOST, MeuButtonSize.MD, leftIcon = R.drawable.ic_meu_scan)
      }
    }

    AnimatedVisibility(visible = nfcBanner != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
      nfcBanner?.let { (ok, moment) ->
        MeuPack {
          Text(moment, style = MeuTheme.type.labelM, color = if (ok) MeuTheme.colors.accent else MeuTheme.colors.textSecondary)
        }
      }
    }

    AnimatedVisibility(visible = importFeedback != null, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
      importFeedback?.let { (applied, moment) ->
        MeuPack {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
              modifier = Modifier.size(18.dp)
                .background(MeuTheme.colors.accent, RoundedCornerShape(999.dp)),
              contentAlignment = Alignment.Center,
            ) { Icon(MeuLineIcons.check, null, modifier = Modifier.size(11.dp), tint = MeuTheme.colors.page) }
            Text(moment, style = MeuTheme.type.labelM, color = if (applied) MeuTheme.colors.accent else MeuTheme.colors.textSecondary)
          }
        }
      }
    }

    // Bottom room of 104dp plus the navigation-bar inset lets the last banner scroll clear of the
    // screen edge.
    Spacer(Modifier.navigationBarsPadding().height(104.dp))
  }

  // Edit the active persona card in a bottom sheet.
  if (editing) {
    // The sheet opens fully expanded so the long form is not first shown half-height.
    val editState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These four fields reset whenever the active card or profile changes, and each falls back to
    // the profile value when the card's own value is blank.
    var name by remember(activeCard, state.profile) { mutableStateOf(activeCard.fullName.ifBlank { state.profile.name }) }
    var role by remember(activeCard, state.profile) { mutableStateOf(activeCard.role.ifBlank { state.profile.role }) }
    var company by remember(activeCard, state.profile) { mutableStateOf(activeCard.company.ifBlank { state.profile.company }) }
    var handle by remember(activeCard, state.profile) { mutableStateOf(activeCard.handle.ifBlank { state.profile.handle }) }
    // City and bio live only on the profile, so they reset only when the profile changes.
    var city by remember(state.profile) { mutableStateOf(state.profile.city) }
    var bio by remember(state.profile) { mutableStateOf(state.profile.bio) }
    // Email, looking-for and offering come only from the card and are not part of the
    // compulsory-profile check.
    var email by remember(activeCard) { mutableStateOf(activeCard.email) }
    var lookingFor by remember(activeCard) { mutableStateOf(activeCard.lookingFor) }
    var offering by remember(activeCard) { mutableStateOf(activeCard.offering) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The normalized handle, not the raw typed text, feeds validation, the preview seal and the
    // save call, so all three agree even while the field shows what was typed.
    val normalizedHandle = com.milezo.app.data.MeuPasskeyCrypto.normalizeHandle(handle)
    val profileValidation = com.milezo.app.data.MeuPasskeyCrypto.validateCompulsoryProfile(name, normalizedHandle, role, city, bio)
    // The preview seal covers only account, credential, name, handle, role, city and bio, so
    // editing company, email, looking-for or offering never changes it.
    val previewHash = remember(state.profile.accountId, state.profile.credentialId, name, normalizedHandle, role, city, bio) {
      com.milezo.app.data.MeuPasskeyCrypto.computeProfileHash(
        state.profile.accountId,
        state.profile.credentialId,
        name,
        normalizedHandle,
        role,
        city,
        bio,
      )
    }

    ModalBottomSheet(
      onDismissRequest = { if (!saving) editing = false },
      sheetState = editState,
      shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
      containerColor = colors.page,
      contentColor = colors.textPrimary,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        MeuSheetHeader("Edit your card", "Change what you put out to the world.")
        MeuTextField("Full name", name, { name = it; error = null }, error = error)
        MeuTextField("Handle", handle, { handle = it; error = null }, error = error)
        MeuTextField("Role", role, { role = it; error = null }, error = error)
        MeuTextField("Company", company, { company = it }, error = error)
        MeuTextField("City or area", city, { city = it; error = null }, error = error)
        MeuTextField("Bio", bio, { bio = it; error = null }, singleLine = false, minLines = 3, error = error)
        MeuTextField("Email", email, { email = it })
        MeuTextField("Looking for", lookingFor, { lookingFor = it })
        MeuTextField("Offering", offering, { offering = it })
        MeuPack {
          Text("Passkey profile seal", style = MeuTheme.type.labelM, color = colors.textPrimary)
          Text(previewHash.take(18), style = MeuTheme.type.monoS, color = colors.textSecondary)
          Text("Signature-bound and Keystore-checked before the vault is replaced.", style = MeuTheme.type.bodyS, color = colors.textTertiary)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          MeuButton("Cancel", { if (!saving) editing = false }, Modifier.weight(0.6f), MeuButtonVariant.GHOST)
          MeuButton(
            "Save Profile",
            {
              // The save call runs synchronously inside the click handler; saving is raised first
              // so the button, Cancel and dismiss all ignore input until a result arrives.
              saving = true
              error = null
              val result = repo.saveCompulsoryProfileWithPasskey(
                name = name,
                handle = normalizedHandle,
                role = role,
                city = city,
                bio = bio,
                company = company,
                email = email,
                lookingFor = lookingFor,
                offering = offering,
              )
              when (result) {
                is PasskeyProfileResult.Saved -> {
                  // On success the sheet is closed from a coroutine on the screen's scope; the
                  // failure branch instead keeps the sheet open and shows the message under every
                  // field that takes the error.
                  scope.launch {
                    importFeedback = true to "Profile sealed"
                    saving = false
                    editing = false
                  }
                }
                is PasskeyProfileResult.Failed -> {
                  error = result.message
                  saving = false
                }
              }
            },
            Modifier.weight(1f),
            enabled = profileValidation.isValid && !saving,
          )
        }
        Spacer(Modifier.height(10.dp))
      }
    }
  }

  if (importing) {
    val importState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This state is remembered inside the importing branch, so it leaves composition when the
    // sheet closes and every reopening starts with empty text and no error.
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
          body = "Paste a shared MEU card code or contact card from someone you met. Device-linking codes are blocked here automatically.",
        )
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
          MeuButton("Cancel", { importing = false }, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
          MeuButton(
            "Save to People",
            {
              // The raw text is passed on untrimmed; the trim only gates the button. Any result
              // except Imported keeps the sheet open with an error under the field.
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
        Spacer(Modifier.height(10.dp))
      }
    }
  }
}
