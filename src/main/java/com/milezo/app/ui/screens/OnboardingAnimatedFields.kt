/*
 * Renders two optional free-text inputs bound to caller-owned string states, so the caller reads
 * whatever the user types through the same MutableState objects it passed in.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.milezo.app.ui.components.MeuTextField

// `AnimatedVisibility` content block for the optional
// looking-for / offering fields: a `Column(verticalArrangement =
// spacedBy(10.dp), horizontalAlignment = Alignment.Start)` holding
// two `MeuTextField`s whose `onValueChange` writes back into the
// matching state.
internal class OnboardingAnimatedFields(
    private val lookingFor: MutableState<String>,
    private val offering: MutableState<String>,
) {
    /**
     * Reading each state's value during composition subscribes this block, so every write from
     * onValueChange recomposes the field with the new text.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The field is controlled: it shows lookingFor.value, and without the write-back in
            // onValueChange typed characters would be lost on the next recomposition.
            MeuTextField(
                label = "Looking for (optional)",
                value = lookingFor.value,
                onValueChange = { lookingFor.value = it },
                placeholder = "morning run club, local-first builders",
            )
            MeuTextField(
                label = "Offering (optional)",
                value = offering.value,
                onValueChange = { offering.value = it },
                placeholder = "product craft, thoughtful feedback",
            )
        }
    }
}
