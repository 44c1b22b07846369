/*
 * Binds an editable server URL field to the caller's cloudUrl state. It also writes to the shared
 * authError state, which makes any shown error banner disappear as soon as the user types.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milezo.app.ui.components.MeuTextField

@Composable
fun AnimatedVisibilityScope.OnboardingCloudUrlField(
    cloudUrl: MutableState<String>,
    authError: MutableState<String?>,
) {
    val current = cloudUrl.value
    MeuTextField(
        label = "MEU Cloud server URL",
        value = current,
        onValueChange = remember(cloudUrl) {
            { v: String ->
                cloudUrl.value = v
                // Editing the URL clears any previous auth error
                authError.value = null
            }
        },
        placeholder = "https://cloud-server.example",
    )
}
