/*
 * Renders a fitness panel for one selected metric: a summary tile, then up to four recent entries
 * of that metric. The summary tile shows a title with today's total, one chip per metric, a
 * seven-day bar chart with day labels, and quick-add buttons. FitnessModulePanelContent holds
 * values the caller has already worked out, plus two shared states, and draws both sections when
 * invoked. Chips write selectedMetric, the quick-add and delete buttons call the repository, and
 * "Log custom" only sets showLogSheet to true. Totals, maxVal and the day list are taken as given
 * and never recalculated here.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme
import androidx.compose.foundation.layout.PaddingValues
import com.milezo.app.data.FitnessLogEntity
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import com.milezo.app.ui.components.MeuChip
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuOverline

/**
 * In each last7Days triple, only the second part (the day label under a bar) and the third part
 * (the bar value) are used. Of each metricMeta triple, only the first part (the chip text) is read
 * here, and each quickAdds pair is an amount and a button label.
 */
@Composable
internal fun ColumnScope.FitnessModulePanelSummary(
    metricMeta: Map<String, Triple<String, String, List<Pair<Double, String>>>>,
    colors: MeuColors,
    last7Days: List<Triple<String, String, Double>>,
    maxVal: Double,
    currentLabel: String,
    todayTotal: Double,
    currentUnit: String,
    selectedMetric: MutableState<String>,
    quickAdds: List<Pair<Double, String>>,
    repository: MeuRepository,
    showLogSheet: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("7-Day $currentLabel", color = colors.textPrimary, style = MeuTheme.type.titleM)
        Text("${formatVal(todayTotal)} $currentUnit", color = colors.textPrimary, style = MeuTheme.type.monoM)
    }
    Spacer(modifier = Modifier.height(10.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // forEach runs inside the LazyRow builder, so the chips appear in the map's iteration
        // order.
        metricMeta.forEach { (key, meta) ->
            item { fitnessMetricChip(meta, key, selectedMetric) }
        }
    }

    Spacer(modifier = Modifier.height(14.dp))
    val cActionBg = colors.actionBg
    val cSunken = colors.sunken
    // One sunken track per day; days with a value get a bar scaled to maxVal (at least 8% tall).
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(106.dp),
    ) {
        val n = last7Days.size
        // The width is split into equal slots, one per day. For example, 350px across 7 days gives
        // 50px slots. The bar takes 56% of a slot but no more than 30dp, so at density 1 the bar
        // is 28px wide and starts at x = idx*50 + 11.
        val slot = size.width / n
        val barW = (slot * 0.56f).coerceAtMost(30.dp.toPx())
        // 6dp are kept free below the tracks, so the track height is the canvas height minus that
        // margin.
        val chartH = size.height - 6.dp.toPx()
        last7Days.forEachIndexed { idx, (_, _, v) ->
            val x = idx * slot + (slot - barW) / 2f
            drawRoundRect(
                cSunken,
                topLeft = Offset(x, 0f),
                size = Size(barW, chartH),
                cornerRadius = CornerRadius(6.dp.toPx()),
            )
            if (v > 0.0) {
                // The bar height is the value's share of maxVal, kept between 8% and 100%. For
                // example, v=2 with maxVal=10 gives 20% of chartH. v=0.1 would give 1%, which is
                // raised to 8%. A v above maxVal, or any v>0 when maxVal is 0 (an infinite ratio),
                // is capped at the full track.
                val h = chartH * (v / maxVal).toFloat().coerceIn(0.08f, 1f)
                drawRoundRect(
                    cActionBg,
                    topLeft = Offset(x, chartH - h),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(6.dp.toPx()),
                )
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label gets weight(1f), so the labels split the row into the same equal slots as the
        // bars and sit centred under them, as long as both rows have the same width.
        last7Days.forEach { (_, dow, _) ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(dow, color = colors.textTertiary, style = MeuTheme.type.monoS)
            }
        }
    }

    Spacer(modifier = Modifier.height(14.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // On click, the metric is read from selectedMetric at that moment. The unit, however, is
        // the currentUnit captured when this was composed.
        quickAdds.forEach { (amount, label) ->
            MeuButton(
                label = label,
                onClick = {
                    repository.addFitnessLog(selectedMetric.value, amount, currentUnit)
                },
                variant = MeuButtonVariant.SECONDARY,
                size = MeuButtonSize.SM,
            )
        }
        // The weighted spacer takes up the leftover width, which pushes "Log custom" to the right
        // end after the quick-add buttons.
        Spacer(modifier = Modifier.weight(1f))
        MeuButton(
            label = "Log custom",
            onClick = { showLogSheet.value = true },
            variant = MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.SM,
            icon = R.drawable.ic_meu_plus,
        )
    }
}

/**
 * Holds everything the panel needs, and draws it when called as a function with a ColumnScope. The
 * summary sits in a SURFACE tile, followed by an optional recent-entries section.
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
        MeuPackTile(tone = MeuPackTileTone.SURFACE) {
            FitnessModulePanelSummary(
                metricMeta = metricMeta,
                colors = colors,
                last7Days = last7Days,
                maxVal = maxVal,
                currentLabel = currentLabel,
                todayTotal = todayTotal,
                currentUnit = currentUnit,
                selectedMetric = selectedMetric,
                quickAdds = quickAdds,
                repository = repo,
                showLogSheet = showLogSheet,
            )
        }

        // Recent Entries
        val recentLogs = logs.filter { it.metric == selectedMetric.value }.take(4)
        // The recent entries are the first four logs whose metric equals the selected key, in the
        // order the logs list already has. If none match, both the header and the rows are left
        // out.
        if (recentLogs.isNotEmpty()) {
            MeuPackTile(tone = MeuPackTileTone.SUNKEN, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)) {
                // The header object is built and then invoked at once, with the tile's ColumnScope
                // receiver as its scope. Each entry below follows the same pattern.
                FitnessModulePanelRecentHeader(currentLabel)(this)
            }

            recentLogs.forEach { log ->
                MeuPackTile(tone = MeuPackTileTone.SURFACE, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)) {
                    FitnessModulePanelRecentEntry(
                        log = log,
                        colors = colors,
                        repo = repo,
                    )(this)
                }
            }
        }
    }
}

// One chip per metric; tapping it makes that metric the selected one.
@Composable
internal fun LazyItemScope.fitnessMetricChip(
    meta: Triple<String, String, List<Pair<Double, String>>>,
    key: String,
    selectedMetric: MutableState<String>,
) {
    // The chip counts as selected only when its key equals the current value, so exactly one chip
    // is highlighted when the value matches a key, and none when it matches no key.
    MeuChip(meta.first, selectedMetric.value == key, { selectedMetric.value = key })
}

// The header above the recent entries of the selected metric.
internal class FitnessModulePanelRecentHeader(private val currentLabel: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Kotlin's uppercase() does not depend on the device locale, so the label is capitalised
        // the same way on every device.
        MeuOverline("RECENT ${currentLabel.uppercase()}")
    }
}

// One recent entry: its amount, its day and a delete target.
internal class FitnessModulePanelRecentEntry(
    private val log: FitnessLogEntity,
    private val colors: MeuColors,
    private val repo: MeuRepository,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the amount all the leftover width, which keeps the date and the
            // delete box at the right end.
            Text("${formatVal(log.value)} ${log.unit}", color = colors.textPrimary, style = MeuTheme.type.monoM, modifier = Modifier.weight(1f))
            Text(log.dateIso, color = colors.textTertiary, style = MeuTheme.type.monoS)
            Box(
                Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { repo.deleteFitnessLog(log.id) },
                contentAlignment = Alignment.Center,
            ) {
                MeuIcon(R.drawable.ic_meu_close, "Delete entry", Modifier, 16.dp, colors.textTertiary)
            }
        }
    }
}
