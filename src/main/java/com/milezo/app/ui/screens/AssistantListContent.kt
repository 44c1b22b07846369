/*
 * Bundles the assistant list's inputs (the item strings, the hand-off, tab and vault-section
 * callbacks, the repository, the input text state and the colors) into one object. Invoking it
 * with a LazyListScope forwards all of them, plus that scope, to buildAssistantList.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuNavTab
import com.milezo.app.ui.theme.MeuColors

class AssistantListContent(
    val items: List<String>,
    val onHandOffMessage: (String, String) -> Unit,
    val onNavigateTab: (MeuNavTab) -> Unit,
    val onOpenVaultSection: (Int) -> Unit,
    val repository: MeuRepository,
    val inputText: MutableState<String>,
    val colors: MeuColors
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) = buildAssistantList(
        items = items,
        onHandOffMessage = onHandOffMessage,
        onNavigateTab = onNavigateTab,
        onOpenVaultSection = onOpenVaultSection,
        repository = repository,
        inputText = inputText,
        colors = colors,
        listScope = listScope
    )
}
