/*
 * Turns one QuakeMatch into a tappable person row whose trailing label is the score as a rounded
 * percent, so 0.876 shows "88%". Tapping the row stores the person's id in selectedPersonId.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milezo.app.data.QuakeMatch

import kotlin.math.roundToInt

@Composable
internal fun PersonMatchRow(
    match: QuakeMatch,
    selectedPersonId: MutableState<String?>,
) {
    PersonHairlineRow(
        person = match.person,
        // Falls back to the match reason when both role and zone are blank.
        subtitle = listOf(match.person.role, match.person.zone)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { match.reason },
        trailingLabel = "${(match.score * 100).roundToInt()}%",
        onTap = { selectedPersonId.value = match.person.id },
    )
}
