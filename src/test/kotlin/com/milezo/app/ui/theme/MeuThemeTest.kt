/*
 * Checks under Robolectric that MeuTheme exposes the palette for the current mode through
 * MeuTheme.colors and passes that palette's page colour to MaterialTheme's background. It also
 * checks that MeuThemeMode.fromWire maps stored names back to modes.
 */
package com.milezo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeuThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun themeSwitchesBetweenCreamAndForest() {
        // Compose state, so assigning mode inside the loop recomposes MeuTheme and refreshes seen
        // and background, which a plain var would leave stale.
        var mode by mutableStateOf(MeuThemeMode.CREAM)
        var seen: MeuColors? = null
        var background = Color.Unspecified
        compose.setContent {
            MeuTheme(mode) {
                seen = MeuTheme.colors
                background = MaterialTheme.colorScheme.background
            }
        }
        compose.waitForIdle()
        assertEquals(MeuCreamColors, seen)
        // Switching there and back twice shows that the palette follows every change in both
        // directions, not only the first.
        for (next in listOf(MeuThemeMode.FOREST, MeuThemeMode.CREAM, MeuThemeMode.FOREST)) {
            mode = next
            compose.waitForIdle()
            val expected = if (next == MeuThemeMode.FOREST) MeuForestColors else MeuCreamColors
            assertEquals(expected, seen)
            assertEquals(expected.page, background)
            assertEquals(expected.goldText, seen!!.accent)
        }
        // Stored names map back to a palette; anything unknown is Cream.
        assertEquals(MeuThemeMode.FOREST, MeuThemeMode.fromWire("Forest"))
        assertEquals(MeuThemeMode.CREAM, MeuThemeMode.fromWire("sepia"))
    }
}
