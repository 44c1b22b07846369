package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.theme.MeuColors
import kotlin.Pair
import kotlin.Triple

/**
 * Holds the panel data so invoke only draws it. The two MutableState fields are references shared
 * with the caller, not copies.
 */
internal class FitnessModulePanelContent(
    private val logs: List<FitnessLogEntity>,
    private val metricMeta: Map<String, Triple<String, String, List<Pair<Double, String>>>>,
    private val colors: MeuColors,
    private val last7Days: List<Triple<String, String, Double>>,
    private val maxVal: Double,
    private val currentLabel: String,
    private val todayTotal: Double,
    private val currentUnit: String,
    private val selectedMetric: MutableState<String>,
    private val quickAdds: List<Pair<Double, String>>,
    private val repo: MeuRepository,
    private val showLogSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The summary tile is always drawn, even when the selected metric has no entries.
        MeuPackTile(tone = MeuPackTileTone.SURFACE) {
            FitnessModulePanelPanelLambda(
                metricMeta = metricMeta,
                colors = colors,
                last7Days = last7Days,
                maxVal = maxVal,
                currentLabel = currentLabel,
                todayTotal = todayTotal,
                currentUnit = currentUnit,
                selectedMetric = selectedMetric,
                quickAdds = quickAdds,
                repo = repo,
                showLogSheet = showLogSheet,
            )(this)
        }

        // Recent Entries
        val recentLogs = logs.filter { it.metric == selectedMetric.value }.take(4)
        // The filter above reads selectedMetric.value during composition, so switching metric
        // recomposes this list. With no matching entries, neither the header nor any entry tile
        // appears.
        if (recentLogs.isNotEmpty()) {
            MeuPackTile(tone = MeuPackTileTone.SUNKEN, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)) {
                FitnessModulePanelHeaderLambda(currentLabel)(this)
            }

            // At most four entries, kept in the order logs already has. Each gets its own tile
            // under the SUNKEN header.
            recentLogs.forEach { log ->
                MeuPackTile(tone = MeuPackTileTone.SURFACE, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)) {
                    FitnessModulePanelEntityLambda(
                        log = log,
                        colors = colors,
                        repo = repo,
                    )(this)
                }
            }
        }
    }
}
