/*
 * A two-argument composable callback that keeps every argument for the settings sheet content and,
 * when invoked, forwards them with the composer and flags it receives to
 * SettingsSheetKt.invokeSettingsSheetContent.
 */
package com.milezo.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class SettingsSheetLambda1(
    private val title: String,
    private val subtitle: String,
    private val enabled: Boolean,
    private val color1: Long,
    private val color2: Long,
    private val color3: Long,
    private val color4: Long,
    private val modifier: Modifier,
    private val onClick: Function0<Unit>,
    private val changed: Int,
    private val defaultsMask: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * changed and defaultsMask are fixed when the object is built, while composer and changedFlags
     * come from each call; all of them pass through unchanged.
     */
    override fun invoke(composer: Composer?, changedFlags: Int) {
        SettingsSheetKt.invokeSettingsSheetContent(
            title,
            subtitle,
            enabled,
            color1,
            color2,
            color3,
            color4,
            modifier,
            onClick,
            changed,
            defaultsMask,
            composer,
            changedFlags
        )
    }
}
