package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuPack
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
private fun FitnessModulePanel(
    logs: List<FitnessLogEntity>,
    repository: MeuRepository
) {
    val colors = MeuTheme.colors
    var selectedMetric by remember { mutableStateOf("steps") }
    var showLogSheet by remember { mutableStateOf(false) }

    val metrics = mapOf(
        "steps" to Triple("Steps", "steps", listOf(2000.0 to "+2k", 5000.0 to "+5k")),
        "workout" to Triple("Workout", "min", listOf(30.0 to "+30m", 45.0 to "+45m")),
        "water" to Triple("Water", "L", listOf(0.5 to "+0.5L", 1.0 to "+1L")),
        "sleep" to Triple("Sleep", "h", listOf(7.0 to "7h", 8.0 to "8h"))
    )
    // Throws if selectedMetric is not one of the four keys above, so onSelectMetric must only pass
    // "steps", "workout", "water" or "sleep".
    val meta = metrics[selectedMetric]!!
    val metricLabel = meta.first
    val metricUnit = meta.second
    val quickButtons = meta.third

    // Calculate chart values for the last 7 days
    val chartData = remember(logs, selectedMetric) {
        // Locale.US keeps the digits in ASCII whatever the device locale, so isoDate compares as a
        // plain string against each log's dateIso.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dayFormat = SimpleDateFormat("EEE", Locale.US)
        val cal = Calendar.getInstance()
        
        (6 downTo 0).map {
            // Calendar.add mutates in place, so each day works on a clone of today rather than
            // moving cal cumulatively.
            val copy = cal.clone() as Calendar
            // Going 6 down to 0 lists days oldest first, so the last entry is always today. If
            // today is Wednesday, the first entry is the previous Thursday.
            copy.add(Calendar.DAY_OF_YEAR, -it)
            val date = copy.time
            val isoDate = df.format(date)
            // Keeps two letters of the US day name, so "Mon" becomes "Mo".
            val shortDay = dayFormat.format(date).take(2)
            val totalOnDate = logs.filter { it.metric == selectedMetric && it.dateIso == isoDate }.sumOf { it.value }
            Triple(isoDate, shortDay, totalOnDate)
        }
    }

    // Floors the scale at 1.0, so a week with no logs gives maxVal 1.0 instead of 0.0.
    val maxVal = chartData.maxOfOrNull { it.third }?.coerceAtLeast(1.0) ?: 1.0
    // The last entry is today because the days run oldest to newest.
    val todayVal = chartData.lastOrNull()?.third ?: 0.0

    MeuPack {
        FitnessModulePanelContent(
            logs,
            metrics,
            colors,
            chartData,
            maxVal,
            metricLabel,
            todayVal,
            metricUnit,
            selectedMetric,
            { selectedMetric = it },
            quickButtons,
            repository,
            { showLogSheet = true }
        )
    }

    if (showLogSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // This state lives inside the if block, so the amount field starts empty each time the
        // sheet opens.
        var valueInput by remember { mutableStateOf("") }
        val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        val onDismiss = remember { { showLogSheet = false } }

        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            shape = sheetShape,
            containerColor = colors.page,
            contentColor = colors.textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                MeuSheetHeader(
                    title = "Log $metricLabel",
                    subtitle = "Saved privately to your 7-day rhythm."
                )
                MeuTextField(
                    label = "Amount ($metricUnit)",
                    value = valueInput,
                    onValueChange = { valueInput = it },
                    placeholder = if (selectedMetric == "steps") "4000" else "30",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val onCancel = remember { { showLogSheet = false } }
                    MeuButton("Cancel", onCancel, Modifier.weight(0.6f), MeuButtonVariant.GHOST, MeuButtonSize.MD)
                    
                    // Blank, unparseable, zero and negative amounts all leave Save disabled.
                    val isValid = (valueInput.toDoubleOrNull() ?: 0.0) > 0.0
                    // valueInput and selectedMetric are state delegates read when the lambda runs,
                    // so Save uses the current values, not the ones from when it was remembered.
                    val saveAction = remember(repository, metricUnit) {
                        {
                            // Input that does not parse adds no log, but the sheet still closes.
                            valueInput.toDoubleOrNull()?.let { amount ->
                                repository.addFitnessLog(selectedMetric, amount, metricUnit)
                            }
                            showLogSheet = false
                        }
                    }
                    MeuButton("Save Log", saveAction, Modifier.weight(1f), size = MeuButtonSize.MD, enabled = isValid)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun FitnessModulePanelContent(
    logs: List<FitnessLogEntity>,
    metrics: Map<String, Triple<String, String, List<Pair<Double, String>>>>,
    colors: MeuColors,
    chartData: List<Triple<String, String, Double>>,
    maxVal: Double,
    metricLabel: String,
    todayVal: Double,
    metricUnit: String,
    selectedMetric: String,
    onSelectMetric: (String) -> Unit,
    quickButtons: List<Pair<Double, String>>,
    repository: MeuRepository,
    onOpenLogSheet: () -> Unit
) {
}
