/*
 * Draws the inside of one note row in a column. First comes a header with the title, the kind and
 * at most one status badge. Then the row shows either a hidden-note prompt with a Reveal button or
 * a preview of the body, and finally the tags when there are any. Reveal adds the note's id to the
 * shared revealedSecretIds set. Whether the body shows depends on the separate isRevealed
 * parameter.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.milezo.app.data.NoteEntity
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.NotesVaultRowContent(
    note: NoteEntity,
    isRevealed: Boolean,
    colors: MeuColors,
    revealedSecretIds: MutableState<Set<String>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            note.title,
            color = colors.textPrimary,
            style = MeuTheme.type.titleS,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(note.kind, color = colors.textTertiary, style = MeuTheme.type.monoS)
            // isSecret is checked first, so a note that is both secret and warned shows only
            // "Locked". A note with neither flag shows no badge.
            when {
                note.isSecret -> MeuBadge("Locked", tone = MeuBadgeTone.DANGER)
                note.secretWarning -> MeuBadge("Guarded", tone = MeuBadgeTone.WARNING)
            }
        }
    }
    Spacer(Modifier.height(5.dp))
    // A non-secret note always shows its body. A secret note shows the prompt until isRevealed is
    // true.
    if (note.isSecret && !isRevealed) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Private note hidden from assistant and backups.",
                color = colors.textTertiary,
                style = MeuTheme.type.bodyS,
            )
            MeuButton(
                "Reveal",
                { revealedSecretIds.value = revealedSecretIds.value + note.id },
                variant = MeuButtonVariant.GHOST,
                size = MeuButtonSize.SM,
            )
        }
    } else {
        Text(
            note.body,
            color = colors.textSecondary,
            style = MeuTheme.type.bodyM,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Empty or whitespace-only tags skip both the spacer and the text, so no extra 5dp gap is
    // left.
    if (note.tags.isNotBlank()) {
        Spacer(Modifier.height(5.dp))
        Text(note.tags, color = colors.textTertiary, style = MeuTheme.type.monoS)
    }
}
