/*
 * Shows a person's name, and company when present, beside a Restore button that calls
 * repository.unblockPerson with that person's id.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.PersonEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

@Composable
internal fun ColumnScope.PeopleScreenHairlineRow(
    repository: MeuRepository,
    entity: PersonEntity,
    colors: MeuColors,
) {
    // SpaceBetween puts the text column at the start and the button at the end, while the column's
    // weight(1f) gives it the width left after the button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entity.name,
                color = colors.textPrimary,
                style = MeuTheme.type.titleS,
            )
            // A blank company, including one of only whitespace, adds no second line, so the row
            // shows the name alone.
            if (entity.company.isNotBlank()) {
                Text(
                    text = entity.company,
                    color = colors.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
            }
        }
        // The click lambda is remembered with repository and entity as keys, so it is kept across
        // recompositions and rebuilt when either changes, which keeps the id current for a
        // different person.
        MeuButton(
            label = "Restore",
            onClick = remember(repository, entity) {
                { repository.unblockPerson(entity.id) }
            },
            variant = MeuButtonVariant.SECONDARY,
            size = MeuButtonSize.SM,
        )
    }
}
