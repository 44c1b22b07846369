/*
 * Draws a leaf-toned tile for a mutual find in progress. It shows a pin icon with the person's
 * name, a minutes:seconds countdown, the zone with a notice that sharing is temporary, and a stop
 * button. The countdown arrives already split into mins and secs, so the tile only formats it. The
 * caller owns activeFind and remainingSeconds. This tile never reads them and writes both only
 * when Stop Sharing is pressed, so it does not call back to its host.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.PeopleScreenActiveFindTile(
    find: ActiveMutualFind,
    c: MeuColors,
    mins: Int,
    secs: Int,
    activeFind: MutableState<ActiveMutualFind?>,
    remainingSeconds: MutableIntState,
) {
    MeuPackTile(tone = MeuPackTileTone.LEAF) {
        // SpaceBetween pushes the icon and name group to the left edge and the timer to the right
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null, so screen readers skip the pin and rely on the
                // "Finding" text next to it.
                MeuIcon(R.drawable.ic_meu_pin, null, size = 18.dp, tint = c.leafText)
                Text("Finding ${find.personName}", style = MeuTheme.type.titleS, color = c.leafText)
            }
            // Each part is zero-padded to two digits, so mins 3 and secs 7 show as 03:07. A value
            // of 100 or more is printed in full rather than cut, so 125 minutes shows as 125:07.
            Text(
                text = "%02d:%02d".format(mins, secs),
                style = MeuTheme.type.monoM,
                color = c.leafText,
            )
        }
        Spacer(Modifier.height(4.dp))
        // The zone text comes first and is joined to the fixed privacy notice by a middle dot on
        // one line.
        Text(
            "${find.zone} · Temporary only — no location history is ever saved.",
            style = MeuTheme.type.bodyS,
            color = c.leafText
        )
        // The 10 dp gap separates the stop button from the text above more than the 4 dp gap
        // between the two text lines.
        Spacer(Modifier.height(10.dp))
        MeuButton(
            "Stop Sharing",
            variant = MeuButtonVariant.DANGER,
            size = MeuButtonSize.SM,
            icon = R.drawable.ic_meu_close,
            onClick = {
                // Ends the find and resets the countdown.
                activeFind.value = null
                remainingSeconds.intValue = 0
            }
        )
    }
}
