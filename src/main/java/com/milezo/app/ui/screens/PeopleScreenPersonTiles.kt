/*
 * Renders two surface tiles for a selected person. The first passes the person, repo and the find
 * and intro callbacks straight to PeopleScreenPersonDetailsTile. The second edits a private note
 * whose text lives in caller-owned noteDraft state. Each keystroke overwrites that state, and
 * saving copies the person with the trimmed draft and hands the copy to repo.updatePerson.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PersonEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuColors

@Composable
internal fun ColumnScope.PeopleScreenPersonTiles(
    selectedPerson: PersonEntity,
    c: MeuColors,
    noteDraft: MutableState<String>,
    repo: MeuRepository,
    onStartFind: () -> Unit,
    onDraftIntro: () -> Unit,
) {
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        PeopleScreenPersonDetailsTile(
            selectedPerson,
            c,
            repo,
            onStartFind,
            onDraftIntro,
        )
    }
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        // With singleLine off and minLines 2, the field starts two lines tall and wraps longer
        // notes instead of scrolling sideways.
        MeuTextField(
            label = "Private note (stays on your phone)",
            value = noteDraft.value,
            onValueChange = { noteDraft.value = it },
            placeholder = "Context, follow-up topic, or coffee reminder",
            singleLine = false,
            minLines = 2,
        )
        // Only offer saving once the draft differs from the stored note.
        if (noteDraft.value.trim() != selectedPerson.privateNotes) {
            Spacer(Modifier.height(8.dp))
            // The note is trimmed before saving, the same way as in the comparison above. A draft
            // that differs only by outer spaces, such as "call back " against a stored "call
            // back", therefore never shows the button. Once selectedPerson carries the saved note,
            // the button hides again.
            MeuButton(
                label = "Save Note",
                variant = MeuButtonVariant.PRIMARY,
                size = MeuButtonSize.SM,
                onClick = {
                    repo.updatePerson(
                        selectedPerson.copy(
                            privateNotes = noteDraft.value.trim(),
                        ),
                    )
                },
            )
        }
    }
}
