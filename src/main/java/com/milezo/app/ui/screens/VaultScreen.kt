package com.milezo.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuSegmentedTabs
import com.milezo.app.ui.theme.MeuTheme
import com.milezo.app.ui.theme.frauncesItalicFamily

@Composable
fun VaultScreen(
    state: MeuVaultState,
    repo: MeuRepository,
    selectedSection: Int,
    onSelectSection: (Int) -> Unit,
    incomingSharedText: String,
    onConsumeSharedText: () -> Unit,
    onOpenSpotlight: () -> Unit
) {
    val colors = MeuTheme.colors
    // Clamped so the tabs and the section switch below always get an index in 0..3; for example 7
    // shows Modules and -1 shows Notes.
    val section = selectedSection.coerceIn(0, 3)

    // Status bar padding comes before the scroll so the top inset stays fixed. The content padding
    // comes after it so that padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    buildAnnotatedString {
                        append("Local ")
                        withStyle(SpanStyle(fontFamily = frauncesItalicFamily)) { append("vault.") }
                    },
                    color = colors.textPrimary,
                    style = MeuTheme.type.headlineM
                )
                Text("Private \u00b7 On phone", color = colors.textSecondary, style = MeuTheme.type.bodyS)
            }
            MeuIconActionButton(R.drawable.ic_meu_search, "Ask or search", onOpenSpotlight, emphasize = true)
        }

        // The tabs show the clamped index, while a tap passes its index straight to the caller.
        MeuSegmentedTabs(
            options = listOf("Notes", "Reminders", "Goals", "Modules"),
            selectedIndex = section,
            onSelect = onSelectSection
        )

        // Entering content starts a twelfth of its width to the side and exiting content moves a
        // sixteenth; at 360 px wide that is 30 px and 22 px. The exit (180 ms) finishes before the
        // entry (260 ms).
        AnimatedContent(
            targetState = section,
            // Slide direction follows the order of the tabs.
            transitionSpec = {
                if (targetState > initialState) {
                    (slideInHorizontally(animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing)) { it / 12 } +
                        fadeIn(animationSpec = tween(220))) togetherWith
                        (
                            slideOutHorizontally(animationSpec = tween(180)) { -it / 16 } +
                                fadeOut(animationSpec = tween(160))
                            )
                } else {
                    (slideInHorizontally(animationSpec = tween(260, easing = MeuMotionSpecs.entranceEasing)) { -it / 12 } +
                        fadeIn(animationSpec = tween(220))) togetherWith
                        (
                            slideOutHorizontally(animationSpec = tween(180)) { it / 16 } +
                                fadeOut(animationSpec = tween(160))
                            )
                }
            },
            label = "vault_section_transition"
        ) { currentSection ->
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                // Switches on the lambda's own value, not on section, so the outgoing copy keeps
                // drawing its old tab during the transition.
                when (currentSection) {
                    // Only the Notes tab receives the shared text and the callback that consumes
                    // it.
                    0 -> NotesVaultTab(
                        state,
                        repo,
                        incomingSharedText,
                        onConsumeSharedText
                    )

                    1 -> RemindersVaultTab(state, repo)
                    2 -> GoalsAndFitnessTab(state, repo)
                    else -> ModuleStudioTab(state, repo)
                }
            }
        }

        // The navigation bar inset is padding outside the fixed height, so the gap is 104 dp plus
        // the inset.
        Spacer(Modifier.navigationBarsPadding().height(104.dp))
    }
}
