package com.milezo.app.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuTheme

/**
 * Shows the goal list, then the movement section, then the add-goal sheet when it is open. The
 * opt-in covers ModalBottomSheet and its sheet state, which are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GoalsAndFitnessTab(state: MeuVaultState, repository: MeuRepository) {
    val colors = MeuTheme.colors

    // A plain remember keeps the sheet open across recompositions but not across activity
    // recreation.
    var showAddGoalSheet by remember { mutableStateOf(false) }

    // Goals section
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The count reflects the whole goal list, including health goals.
        MeuOverline("GOALS (${state.goals.size})")
        MeuButton("Add Goal", { showAddGoalSheet = true }, variant = MeuButtonVariant.PRIMARY, size = MeuButtonSize.SM, iconRes = R.drawable.ic_meu_plus)
    }

    if (state.goals.isEmpty()) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(painterResource(R.drawable.ic_meu_bookmark), null, modifier = Modifier.size(18.dp), tint = colors.textLabel)
                    Text("Build a steady Momentum", style = MeuTheme.type.stackTitle.copy(color = colors.textPrimary))
                    Text("Gather small episodes of routine, goal progress, or craft upkeep here and let your identity compound gently over time.", style = MeuTheme.type.body.copy(color = colors.textMuted))
                }
            }
        }
    } else {
        MeuPack {
            state.goals.forEach { goal ->
                MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                    // The streak is derived from the last completion time alone, not from
                    // progress.
                    val days = GoalResolver.currentStreakDays(goal.lastCompletedAt)
                    // A unit of "steps" or "tracks" in any letter case makes the goal read-only
                    // here, with a bar and totals. Every other unit gets the interactive step row.
                    val isHealth = goal.unit.equals("steps", ignoreCase = true) || goal.unit.equals("tracks", ignoreCase = true)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The weight lets this row take whatever width the badges leave over.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.weight(1f)
                            ) {
                                Box(
                                    modifier = Modifier.size(6.dp).background(colors.textSecondary, CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                // fill = false lets the title shrink to an ellipsis without
                                // stretching, so long titles never push the badges off the tile.
                                Text(
                                    goal.title,
                                    style = MeuTheme.type.tile.copy(color = colors.textPrimary),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                            }
                            
                            // Condensed streak and unit badges
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.wrapContentWidth()
                            ) {
                                // The streak badge appears only from two consecutive days upward,
                                // so a streak of 0 or 1 shows just the unit badge.
                                if (days >= 2) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                                    ) {
                                        Text("🔥", style = MeuTheme.type.overline, lineHeight = 10.sp)
                                        Text(
                                            "$days",
                                            style = MeuTheme.type.overline.copy(color = colors.accent, fontWeight = FontWeight.SemiBold),
                                            lineHeight = 10.sp
                                        )
                                    }
                                }
                                Text(
                                    goal.unit,
                                    style = MeuTheme.type.overline.copy(color = colors.accent),
                                    maxLines = 1,
                                    modifier = Modifier
                                        .background(colors.accentSurface, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                )
                            }
                        }
                        
                        // Progress bar / values row
                        if (isHealth) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The bar turns to the success tone only when a target is set and
                                // reached. A target of 0 never counts as complete, even when
                                // progress is 0.
                                MeuBar(value = goal.progress.toFloat(), tone = if (goal.target > 0 && goal.progress >= goal.target) BarTone.SUCCESS else BarTone.ACCENT, modifier = Modifier.weight(1f))
                                // toInt() drops the fraction, so progress 7432.9 against target
                                // 10000.0 reads "7432 / 10000 steps".
                                Text(
                                    text = "${goal.progress.toInt()} / ${goal.target.toInt()} ${goal.unit}",
                                    style = MeuTheme.type.overline.copy(fontWeight = FontWeight.Bold, color = colors.textSecondary)
                                )
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Non-health goals get progress text from the shared formatter, so
                                // their display matches other screens that use it.
                                GoalStepRow(goal = goal, repository = repository, formatProgress = GoalResolver::formatProgress)
                            }
                        }
                    }
                }
            }
        }
    }

    // Fitness Module section
    val hasFitness = state.isModuleActiveWithPermission("fitness")
    MeuOverline("MOVEMENT")
    if (!hasFitness) {
        MeuPack {
            MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                // The launcher callback stores the answer either way. A default step goal is
                // installed only when the permission is granted.
                val pedometerPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission()
                ) { isGranted ->
                    repository.setPermission("fitness", isGranted)
                    if (isGranted) {
                        repository.installDefaultStepGoal()
                    }
                }

                androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(painterResource(R.drawable.ic_meu_activity), null, modifier = Modifier.size(18.dp), tint = colors.textLabel)
                    Text("Hardware Step Tracking", style = MeuTheme.type.stackTitle.copy(color = colors.textPrimary))
                    Text(
                        "Sync with standard physical step counter sensor (TYPE_STEP_DETECTOR) for passive motion logging. This automatically updates your daily step goal progression.",
                        style = MeuTheme.type.body.copy(color = colors.textMuted)
                    )
                    MeuButton(
                        text = "Allow Activity Permissions",
                        onClick = {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                pedometerPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                            } else {
                                repository.setPermission("fitness", true)
                                repository.installDefaultStepGoal()
                            }
                        },
                        variant = MeuButtonVariant.PRIMARY,
                        size = MeuButtonSize.MD,
                        iconRes = R.drawable.ic_meu_activity,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    } else {
        // Once the fitness module is active with permission, the panel replaces this prompt
        // entirely.
        FitnessModulePanel(state.fitnessLogs, repository)
    }

    if (showAddGoalSheet) {
        // Skipping the partial state opens the sheet fully, so every field and both buttons are
        // visible at once.
        val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // These fields are remembered inside the if block, so they leave composition when the
        // sheet closes. Each opening starts again from these defaults.
        var goalTitle by remember { mutableStateOf("") }
        var goalCategory by remember { mutableStateOf("Routine") }
        var goalTarget by remember { mutableStateOf("5") }
        var goalUnit by remember { mutableStateOf("sessions") }

        ModalBottomSheet(
            onDismissRequest = { showAddGoalSheet = false },
            sheetState = sheetState,
            containerColor = colors.page,
            contentColor = colors.textPrimary,
            shape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        ) {
            // imePadding lifts the fields above the keyboard, and navigationBarsPadding keeps the
            // buttons clear of the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                MeuSheetHeader("New goal", "Build a steady habit at your own pace.")

                MeuTextField(
                    label = "Goal title",
                    value = goalTitle,
                    onValueChange = { goalTitle = it },
                    placeholder = "Morning runs this week"
                )

                MeuTextField(
                    label = "Category",
                    value = goalCategory,
                    onValueChange = { goalCategory = it },
                    placeholder = "Routine, Health, Craft"
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The number keyboard only suggests digits; typed or pasted text is still
                    // free-form and is parsed on save.
                    MeuTextField(
                        label = "Target",
                        value = goalTarget,
                        onValueChange = { goalTarget = it },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number)
                    )
                    MeuTextField(
                        label = "Unit",
                        value = goalUnit,
                        onValueChange = { goalUnit = it },
                        modifier = Modifier.weight(1f)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only closes the sheet, and the entered values are discarded along
                    // with it.
                    MeuButton(
                        text = "Cancel",
                        onClick = { showAddGoalSheet = false },
                        variant = MeuButtonVariant.GHOST,
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(0.6f)
                    )
                    // Save is enabled only when the title has a non-blank character. The title is
                    // still passed as typed, without trimming.
                    MeuButton(
                        text = "Save Goal",
                        enabled = goalTitle.trim().isNotEmpty(),
                        onClick = {
                            val targetNum = goalTarget.toDoubleOrNull() ?: 5.0
                            repository.addGoal(goalTitle, goalCategory, targetNum, goalUnit)
                            showAddGoalSheet = false
                        },
                        size = MeuButtonSize.MD,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
