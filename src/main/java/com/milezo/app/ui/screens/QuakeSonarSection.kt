/*
 * Links the shared run counter to QuakeSonarStage, passing down the current count and how many
 * ranked matches exist. Each run request plays a long-press haptic and then increments the
 * counter, which recomposes this section with the new count.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.milezo.app.data.QuakeMatch

@Composable
internal fun QuakeSonarSection(
    rankedMatches: List<QuakeMatch>,
    haptic: HapticFeedback,
    quakeRunCount: MutableIntState,
) {
    val runCount = quakeRunCount.intValue
    QuakeSonarStage(
        runCount = runCount,
        matchCount = rankedMatches.size,
        onRunQuake = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            quakeRunCount.intValue = quakeRunCount.intValue + 1
        },
    )
}
