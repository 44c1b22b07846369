/*
 * Renders the profile editor inside a settings column and saves it either to the cloud or locally.
 * The caller owns every field value, the saving flag and the feedback message as MutableState;
 * each edit writes its own field. On every recomposition the handle is normalized, the five
 * compulsory fields are validated, and a profile hash is computed and memoized. With a valid
 * session the button launches a coroutine that sends the profile through saveProfileToServer and
 * stores the returned result in the repository. Without a session it copies the trimmed fields
 * into the current profile and updates the repository at once.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.data.MeuPasskeyManager
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.PasskeyOutcome
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.components.MeuThinkingPulse
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is an extension on ColumnScope, so its overline, spacer and inner column stack directly in
 * the caller's column. profileFeedback pairs a success flag with a message, and null means nothing
 * is shown.
 */
@Composable
fun ColumnScope.SettingsProfileContent(
    state: MeuVaultState,
    profHandle: MutableState<String>, profName: MutableState<String>, profRole: MutableState<String>, profCity: MutableState<String>, profBio: MutableState<String>,
    profCompany: MutableState<String>, profLooking: MutableState<String>, profOffering: MutableState<String>,
    colors: MeuColors,
    scope: CoroutineScope, repository: MeuRepository,
    profileFeedback: MutableState<Pair<Boolean, String>?>, profileSaving: MutableState<Boolean>
) {
    // Validation, hashing and both save paths all use this normalized handle, never the raw text,
    // so they see the same string.
    val normalizedHandle = MeuPasskeyCrypto.normalizeHandle(profHandle.value)
    // These per-field errors are drawn on every edit, but they only gate the button when a session
    // is valid.
    val validation = MeuPasskeyCrypto.validateCompulsoryProfile(profName.value, normalizedHandle, profRole.value, profCity.value, profBio.value)
    // Hash over the account and the compulsory fields, previewed for verified sessions
    val profileHash = remember(state.profile.accountId, state.profile.credentialId, profName.value, normalizedHandle, profRole.value, profCity.value, profBio.value) {
        // Only the account, the credential and the five compulsory fields go into the hash.
        // Editing company, looking-for or offering therefore neither recomputes nor changes it.
        MeuPasskeyCrypto.computeProfileHash(state.profile.accountId, state.profile.credentialId, profName.value, normalizedHandle, profRole.value, profCity.value, profBio.value)
    }

    MeuOverline("YOUR PROFILE")
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Every onChange also clears profileFeedback, so an old success or failure message
        // disappears as soon as the user types.
        MeuTextField("Full name *", profName.value, { profName.value = it; profileFeedback.value = null }, error = validation.fullNameError)
        MeuTextField("Handle *", profHandle.value, { profHandle.value = it; profileFeedback.value = null }, error = validation.handleError)
        MeuTextField("What you do *", profRole.value, { profRole.value = it; profileFeedback.value = null }, error = validation.roleError)
        MeuTextField("City *", profCity.value, { profCity.value = it; profileFeedback.value = null }, placeholder = "Lisbon", error = validation.cityError)
        MeuTextField("Bio *", profBio.value, { profBio.value = it; profileFeedback.value = null }, placeholder = "Morning runner, building local-first tools & pour-over coffee.", singleLine = false, minLines = 2, maxLines = 4, error = validation.bioError)
        // The three optional fields pass no error, because the validation result has nothing for
        // them.
        MeuTextField("Studio or team (optional)", profCompany.value, { profCompany.value = it; profileFeedback.value = null })
        MeuTextField("Looking for", profLooking.value, { profLooking.value = it; profileFeedback.value = null })
        MeuTextField("Offering", profOffering.value, { profOffering.value = it; profileFeedback.value = null })

        // The hash preview appears only for verified sessions, matching the cloud save path.
        if (state.hasValidSession) {
            Text("SHA-256 · ${MeuPasskeyCrypto.shortHashPreview(profileHash)}", color = colors.textTertiary, style = MeuTheme.type.monoS)
        }
        // Only the cloud path sets profileSaving, so this pulse never appears for a local save.
        if (profileSaving.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                MeuThinkingPulse(color = colors.gold)
                Text("Verifying & saving profile on MEU Cloud…", color = colors.textSecondary, style = MeuTheme.type.bodyS)
            }
        }
        // The label checks profileSaving before the session. The button is enabled only when no
        // save is running, and then either all compulsory fields are valid (session) or the
        // trimmed name is non-empty (no session).
        MeuButton(
            if (profileSaving.value) "Syncing Profile…" else if (state.hasValidSession) "Verify & Save Profile" else "Save Profile",
            onClick = {
                if (state.hasValidSession) {
                    // The flag is set before launch, which disables the button in the next frame
                    // and keeps a second tap from starting a parallel save.
                    profileSaving.value = true
                    profileFeedback.value = null
                    scope.launch {
                        // Each early return clears profileSaving as well as setting failure
                        // feedback, so the button becomes usable again.
                        if (!state.hasValidSession) { profileSaving.value = false; profileFeedback.value = false to "Passkey session required. Re-authenticate."; return@launch }
                        val baseHash = state.profile.profileHash
                        // Only a profile the cloud has attested before (one with a stored hash) is
                        // updated there.
                        if (baseHash.isNullOrBlank()) { profileSaving.value = false; profileFeedback.value = false to "No passkey attestation found."; return@launch }

                        // Every text field is trimmed. If the profile's credentialId is blank, the
                        // one last stored in settings is used instead. Modules are sent as the ids
                        // of the enabled modules.
                        val profileUpdateResult = MeuPasskeyManager.saveProfileToServer(
                            cloudUrl = state.settings.cloudUrl,
                            sessionToken = state.settings.sessionToken,
                            accountId = state.profile.accountId,
                            credentialId = state.profile.credentialId.ifBlank { state.settings.lastCredentialId },
                            handle = normalizedHandle,
                            fullName = profName.value.trim(),
                            role = profRole.value.trim(),
                            city = profCity.value.trim(),
                            bio = profBio.value.trim(),
                            lookingFor = profLooking.value.trim(),
                            offering = profOffering.value.trim(),
                            modules = state.enabledModules.map { it.id },
                            company = profCompany.value.trim()
                        )
                        if (profileUpdateResult is PasskeyOutcome.Success) {
                            // The company returned by the server wins. The local trimmed input is
                            // used only when the server sends it blank.
                            repository.saveVerifiedProfile(
                                syncResult = profileUpdateResult.data,
                                company = profileUpdateResult.data.profile.company.ifBlank { profCompany.value.trim() },
                            )
                            profileFeedback.value = true to "Profile verified and saved on MEU Cloud."
                        } else {
                            // A Failure shows its own message. Any other non-Success outcome, or a
                            // Failure whose message is null, shows the generic text.
                            profileFeedback.value = false to ((profileUpdateResult as? PasskeyOutcome.Failure)?.message ?: "Cloud profile update failed.")
                        }
                        // This runs after either branch, so a finished request always re-enables
                        // the button.
                        profileSaving.value = false
                    }
                } else {
                    // The local save skips hashing and the server, and copy keeps the profile's
                    // account and credential fields unchanged.
                    repository.updateProfile(state.profile.copy(
                        name = profName.value.trim(), role = profRole.value.trim(),
                        company = profCompany.value.trim(), handle = normalizedHandle,
                        lookingFor = profLooking.value.trim(), offering = profOffering.value.trim(),
                        city = profCity.value.trim(), bio = profBio.value.trim()
                    ))
                    profileFeedback.value = true to "Profile updated locally."
                }
            },
            enabled = !profileSaving.value && (if (state.hasValidSession) validation.isValid else profName.value.trim().isNotEmpty()),
            modifier = Modifier.fillMaxWidth(),
            variant = if (state.hasValidSession) MeuButtonVariant.GOLD else MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.MD
        )
        // Feedback is coloured by its success flag: leaf for success, clay for failure.
        profileFeedback.value?.let { (success, msg) ->
            Text(msg, color = if (success) colors.leafText else colors.clayText, style = MeuTheme.type.bodyS)
        }
    }
}
