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

@Composable
internal fun ColumnScope.FitnessModulePanelContent(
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
        Text("${fmtNum(todayTotal)} $currentUnit", color = colors.textPrimary, style = MeuTheme.type.monoM)
    }
    Spacer(modifier = Modifier.height(10.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
        // An empty last7Days makes slot Infinity, but the loop below then draws nothing.
        val slot = size.width / n
        // The bar takes 56% of its slot, capped at 30dp. A 50px slot gives a 28px bar.
        val barW = (slot * 0.56f).coerceAtMost(30.dp.toPx())
        // Keeps 6dp free below the tracks.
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
                // The ratio is clamped so a tiny value still shows 8% of chartH and nothing
                // overflows the track. With chartH 100px and maxVal 120, v = 30 gives 25px and v =
                // 2 gives 8px. If maxVal is 0, the ratio is Infinity and clamps to full height.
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
        // Equal weights give each label the same width as a canvas slot, so labels line up under
        // their bars when the row is as wide as the canvas.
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
        quickAdds.forEach { (amount, label) ->
            MeuButton(
                text = label,
                onClick = {
                    repository.addFitnessLog(selectedMetric.value, amount, currentUnit)
                },
                variant = MeuButtonVariant.SECONDARY,
                size = MeuButtonSize.SM,
            )
        }
        // Pushes the custom-log button to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        MeuButton(
            text = "Log custom",
            onClick = { showLogSheet.value = true },
            variant = MeuButtonVariant.PRIMARY,
            size = MeuButtonSize.SM,
            icon = R.drawable.ic_meu_plus,
        )
    }
}
