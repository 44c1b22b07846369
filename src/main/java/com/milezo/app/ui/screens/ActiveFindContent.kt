/*
 * Draws the panel for a running active find from two shared states: activeFind supplies the radius
 * and the count of people visible nearby, and remainingSeconds drives the countdown text and the
 * progress bar. The panel contains a radar whose radius springs toward a target, a countdown row,
 * a progress bar, a stats row, a note and a stop button. This code only reads remainingSeconds and
 * never changes it. The stop button is the only place here that writes activeFind. It sets
 * activeFind to null, and the early return below then shows nothing on the next recomposition.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.milezo.app.R
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
private fun AnimatedVisibilityScope.ActiveFindContent(
    activeFind: MutableState<ActiveMutualFind?>,
    remainingSeconds: MutableIntState,
    c: MeuColors,
) {
    // Nothing is shown while no active find is running.
    val find = activeFind.value ?: return
    // The total seconds are split into minutes and leftover seconds, so 125 gives minutes 2 and
    // seconds 5.
    val minutes = remainingSeconds.intValue / 60
    val seconds = remainingSeconds.intValue % 60

    MeuPack {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MeuTheme.space.lg),
            verticalArrangement = Arrangement.spacedBy(MeuTheme.space.md),
        ) {
            // animateFloatAsState springs toward whatever radius this returns, and the radar draws
            // each in-between value, so a change in the target glides instead of jumping.
            val radiusValue = MeuMotionPolicy.radius(0.64f)
            val radiusAnim = animateFloatAsState(
                targetValue = radiusValue,
                animationSpec = spring(dampingRatio = MeuSpring.SoftBouncyDampingRatio),
                label = "ActiveFindRadius",
            )

            // The radar runs its local scan with the demo dot hidden, and its title is built from
            // the find's radius label and visible count.
            FindRadiusRadar(
                modifier = Modifier.fillMaxWidth(),
                radarStroke = c.radarStroke,
                scanStroke = c.scanStroke,
                demoDotColor = c.demoDotColor,
                animationRadiusFraction = radiusAnim.value,
                showLocalScan = true,
                showDemoDot = false,
                title = radarContentDescription(
                    radius = activeFindRadiusLabel(find.radiusKm),
                    visible = find.visibleNearby,
                ),
                subtitle = "Move around to scan for $rope.",
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Sp.x8),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Looking for 5 min",
                        style = MeuTheme.type.bodyMedium,
                        color = c.textPrimary,
                    )
                    // The weighted spacer takes all free width, which pushes the countdown text to
                    // the right end of the row.
                    Spacer(Modifier.weight(1f))
                    // %02d pads the seconds to two digits, so 65 remaining seconds reads "1:05
                    // left" rather than "1:5 left".
                    Text(
                        text = "%d:%02d left".format(minutes, seconds),
                        style = MeuTheme.type.captionMono,
                        color = c.accent,
                    )
                }
                // The progress lambda is read at draw time as remaining seconds divided by
                // MEU_ACTIVE_FIND_DURATION_SECONDS, so the bar shrinks as the count falls. The
                // semantics text gives screen readers the same minutes and seconds.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "${minutes}m ${seconds}s left in active find" },
                    progress = { remainingSeconds.intValue / MEU_ACTIVE_FIND_DURATION_SECONDS.toFloat() },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Sp.x12),
                ) {
                    Text(
                        text = find.radiusKm.kmLabel(),
                        style = MeuTheme.type.captionMono,
                        color = c.textTertiary,
                    )
                    Text(
                        text = "$rope nearby: ${find.visibleNearby}",
                        style = MeuTheme.type.captionMono,
                        color = c.textTertiary,
                    )
                }
                Text(
                    text = "Active Find uses $rope. Keep the app open and demo people scan about every 3 seconds.",
                    style = MeuTheme.type.captionThin,
                    color = c.textTertiary,
                )
                // Clearing activeFind ends the find as far as this panel goes, because the null
                // check at the top then renders nothing.
                MeuButton(
                    text = "Stop Active Find",
                    variant = MeuButtonVariant.TERTIARY,
                    icon = R.drawable.ic_meu_chevron_left,
                    onClick = { activeFind.value = null },
                )
            }
        }
    }
}
