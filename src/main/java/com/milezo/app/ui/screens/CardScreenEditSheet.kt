/*
 * Renders the scrollable bottom-sheet form for editing the active card and its profile fields,
 * bound to MutableState values that the caller owns and passes in. Each keystroke writes straight
 * into those states, and the caller supplies the validation result and normalized handle computed
 * from them. Pressing Save takes one of two paths. With a valid cloud session it flags syncingCard
 * and hands everything to saveCardProfile in a coroutine. Without one it writes the profile and
 * card through the repository and hides the sheet at once.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.CardEntity
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.ProfileValidationResult
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.components.MeuThinkingPulse
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extends ColumnScope so the caller's sheet column hosts it. validation and normHandle arrive
 * already computed, so this function never validates or normalizes input itself. It only reads
 * them for error text, the enabled check and the saved handle.
 */
@Composable
internal fun ColumnScope.CardScreenEditSheet(
    activeCard: CardEntity,
    state: MeuVaultState,
    fullName: MutableState<String>,
    validation: ProfileValidationResult,
    handle: MutableState<String>,
    role: MutableState<String>,
    city: MutableState<String>,
    bio: MutableState<String>,
    company: MutableState<String>,
    email: MutableState<String>,
    lookingFor: MutableState<String>,
    offering: MutableState<String>,
    editError: MutableState<String?>,
    previewHash: String,
    colors: MeuColors,
    syncingCard: MutableState<Boolean>,
    normHandle: String,
    scope: CoroutineScope,
    repo: MeuRepository,
    showEditSheet: MutableState<Boolean>,
    importFeedback: MutableState<Pair<Boolean, String>?>,
) {
    // The persona only feeds the header title, for example "Edit Work card" when persona is Work.
    val persona = activeCard.persona
    // imePadding and navigationBarsPadding come before verticalScroll, so the scrollable area
    // shrinks above the keyboard and system bar. The 20/8 dp padding comes after it and applies
    // inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle reflects which save path the button below will take, keyed on the same
        // hasValidSession flag.
        MeuSheetHeader(
            title = "Edit $persona card",
            subtitle = if (state.hasValidSession) {
                "Updates your card, offline QR, and recomputes your verified SHA-256 profile hash on MEU Cloud."
            } else {
                "Updates your card and offline QR immediately."
            },
        )
        // Each required field clears editError as the user types, so a stale save error disappears
        // once input changes. Its inline message comes from the caller's validation result.
        MeuTextField(
            label = "Full name *",
            value = fullName.value,
            onValueChange = {
                fullName.value = it
                editError.value = null
            },
            error = validation.fullNameError,
        )
        MeuTextField(
            label = "Handle *",
            value = handle.value,
            onValueChange = {
                handle.value = it
                editError.value = null
            },
            placeholder = "alex.doe",
            error = validation.handleError,
        )
        MeuTextField(
            label = "What you do *",
            value = role.value,
            onValueChange = {
                role.value = it
                editError.value = null
            },
            placeholder = "Product Designer",
            error = validation.roleError,
        )
        MeuTextField(
            label = "City *",
            value = city.value,
            onValueChange = {
                city.value = it
                editError.value = null
            },
            placeholder = "Lisbon",
            error = validation.cityError,
        )
        // Bio is the only multi-line field and grows from 2 to 4 visible lines.
        MeuTextField(
            label = "Bio *",
            value = bio.value,
            onValueChange = {
                bio.value = it
                editError.value = null
            },
            placeholder = "Morning runner, building local-first tools & pour-over coffee.",
            error = validation.bioError,
            singleLine = false,
            minLines = 2,
            maxLines = 4,
        )
        // The optional fields below neither clear editError nor show a validation message.
        MeuTextField(
            label = "Studio or team (optional)",
            value = company.value,
            onValueChange = { company.value = it },
            placeholder = "Atelier Sol",
        )
        MeuTextField(
            label = "Email (optional)",
            value = email.value,
            onValueChange = { email.value = it },
            placeholder = "alex@studio.example",
        )
        MeuTextField(
            label = "Looking for",
            value = lookingFor.value,
            onValueChange = { lookingFor.value = it },
            placeholder = "morning run club, coffee chats",
        )
        MeuTextField(
            label = "Offering",
            value = offering.value,
            onValueChange = { offering.value = it },
            placeholder = "product craft, thoughtful feedback",
        )
        // The hash preview tile appears only in the cloud-session path, which is the path that
        // recomputes the hash.
        if (state.hasValidSession) {
            MeuPack {
                // This builds a CardScreenPackTileContent from previewHash and the colors, then
                // invokes its Content composable in place.
                CardScreenPackTileContent(previewHash, colors).apply { Content() }
            }
        }
        // This progress row stays visible for as long as syncingCard is true, which covers the
        // cloud save in flight.
        if (syncingCard.value) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeuThinkingPulse(color = colors.gold)
                Text(
                    text = "Verifying updated SHA-256 hash on MEU Cloud…",
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
            }
        }
        // A null editError renders nothing. Any string is shown in clay text under the form.
        editError.value?.let {
            Text(
                text = it,
                color = colors.clayText,
                style = MeuTheme.type.bodyS,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only hides the sheet and leaves the edited states untouched. It is disabled
            // during sync, so the sheet cannot be dismissed mid-save from here.
            MeuButton(
                label = "Cancel",
                variant = MeuButtonVariant.GHOST,
                size = MeuButtonSize.MD,
                onClick = { showEditSheet.value = false },
                enabled = !syncingCard.value,
                modifier = Modifier.weight(0.6f),
            )
            // The label is picked in order, so syncing wins: during a sync with a session it reads
            // "Syncing…", not "Verify & Save". On click, fresh copies the card with trimmed fields
            // and normHandle in place of the raw handle text. City and bio are not copied onto the
            // card.
            MeuButton(
                label = when {
                    syncingCard.value -> "Syncing…"
                    state.hasValidSession -> "Verify & Save"
                    else -> "Save Card"
                },
                variant = if (state.hasValidSession) MeuButtonVariant.GOLD else MeuButtonVariant.PRIMARY,
                size = MeuButtonSize.MD,
                onClick = {
                    val fresh = activeCard.copy(
                        fullName = fullName.value.trim(),
                        role = role.value.trim(),
                        company = company.value.trim(),
                        handle = normHandle,
                        email = email.value.trim(),
                        lookingFor = lookingFor.value.trim(),
                        offering = offering.value.trim(),
                    )
                    // With a cloud session the edit is synced remotely; otherwise it is saved locally only.
                    if (state.hasValidSession) {
                        // Setting syncingCard before launching disables both buttons on the next
                        // recomposition, which blocks a second concurrent save. Clearing editError
                        // drops the previous failure message.
                        syncingCard.value = true
                        editError.value = null
                        // saveCardProfile receives syncingCard, editError and showEditSheet.
                        // Nothing in this lambda resets syncingCard afterward, so the buttons stay
                        // disabled until those states are changed through that call.
                        scope.launch {
                            // The server gets the field values and the caller's normalized
                            // normHandle; the card is stored only after the server verifies.
                            saveCardProfile(
                                state = state,
                                normHandle = normHandle,
                                repo = repo,
                                updatedCard = fresh,
                                fullName = fullName,
                                role = role,
                                city = city,
                                bio = bio,
                                lookingFor = lookingFor,
                                offering = offering,
                                company = company,
                                importFeedback = importFeedback,
                                syncingCard = syncingCard,
                                showEditSheet = showEditSheet,
                                editError = editError,
                            )
                        }
                    } else {
                        // The local path has no error branch and no progress state. It closes the
                        // sheet right after saveCard returns. City and bio live only on the profile.
                        repo.updateProfile(state.profile.copy(city = city.value.trim(), bio = bio.value.trim()))
                        // The profile update runs before the card save, so city and bio are
                        // written even though fresh does not carry them.
                        repo.saveCard(fresh)
                        showEditSheet.value = false
                    }
                },
                enabled = !syncingCard.value && if (state.hasValidSession) {
                    validation.isValid
                } else {
                    fullName.value.trim().isNotEmpty()
                },
                modifier = Modifier.weight(1f),
            )
        }
        // This adds extra bottom space below the button row inside the scrolled column.
        Spacer(Modifier.height(10.dp))
    }
}
