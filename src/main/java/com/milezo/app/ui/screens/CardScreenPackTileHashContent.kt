/*
 * Draws a labelled hash line in the caller's column: an overline caption, a 4 dp gap, then the
 * preview hash run through MeuPasskeyCrypto.shortHashPreview in primary text colour and the small
 * monospace style.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuPasskeyCrypto
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

internal class CardScreenPackTileHashContent(
    private val previewHash: String,
    private val c: MeuColors,
) {
    @Composable
    fun ColumnScope.Content() {
        MeuOverline("RECOMPUTED PROFILE HASH")
        Spacer(Modifier.height(4.dp))
        // Nothing is hashed here; the "SHA-256" prefix is fixed text placed before whatever string
        // the class was given.
        Text(
            "SHA-256 · ${MeuPasskeyCrypto.shortHashPreview(previewHash)}",
            color = c.textPrimary,
            style = MeuTheme.type.monoS,
        )
    }
}
