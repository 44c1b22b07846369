package com.milezo.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accessors for the current Meu theme's colors and type scale,
 * read from the composition locals.
 */
object MeuTheme {
    /**
     * Composable getter that reads the nearest provided LocalMeuColors during composition.
     */
    val colors: MeuColors
        @Composable
        get() = LocalMeuColors.current

    val type: MeuTypeScale
        @Composable
        get() = LocalMeuType.current
}
