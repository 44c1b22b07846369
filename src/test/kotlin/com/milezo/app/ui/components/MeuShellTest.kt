/*
 * Compose tests under Robolectric for the bottom bar and the launch seal overlay. The dock test
 * keeps the selected tab outside the composition, so each click's onSelect recomposes
 * MeuBottomBar. The seal test steps the main clock by hand to see the overlay before and after
 * onFinished runs.
 */
package com.milezo.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.milezo.app.ui.theme.MeuTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeuShellTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun dockSelectsEachTab() {
        var selected by mutableStateOf(MeuNavTab.TODAY)
        compose.setContent { MeuTheme { MeuBottomBar(selected = selected, onSelect = { selected = it }) } }
        // Going in reverse makes the first click pick a tab other than TODAY, so that click must
        // really change the selection.
        for (tab in MeuNavTab.entries.reversed()) {
            compose.onNodeWithText(tab.label).performClick()
            compose.waitForIdle()
            assertEquals(tab, selected)
            compose.onNodeWithText(tab.label).assertIsSelected()
            MeuNavTab.entries.filter { it != tab }.forEach { compose.onNodeWithText(it.label).assertIsNotSelected() }
        }
    }

    @Test
    fun launchSealShowsThenFinishes() {
        var finished = 0
        // With auto-advance off, time moves only through advanceTimeBy, so the overlay cannot
        // finish before the first check.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            var visible by remember { mutableStateOf(true) }
            MeuTheme { MeuSealLaunchOverlay(visible = visible, onFinished = { finished++; visible = false }) }
        }
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithContentDescription("MEU seal").assertExists()
        assertEquals(0, finished)
        // By 2,300 ms in all, onFinished must have run exactly once and set visible to false,
        // which removes the seal.
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(1, finished)
        compose.onNodeWithContentDescription("MEU seal").assertDoesNotExist()
    }
}
