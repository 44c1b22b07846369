/*
 * Wraps the pack tile body in a surface-toned MeuPackTile and passes the theme colors through to
 * that body.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors

@Composable
internal fun ColumnScope.PeopleScreenMeuPackTileContent(colors: MeuColors) {
    MeuPackTile(
        tone = MeuPackTileTone.SURFACE,
        content = { PeopleScreenPackTileBody(colors) },
    )
}
