/*
 * Provides reusable Compose pieces for a screen: an endlessly drifting painted background, a
 * wrapper that fades and rises with a delay set by list position, a round toggle whose fill, ring,
 * icon and size follow its checked state, a bar that springs toward a progress value, a three-dot
 * wave indicator, and a header row with an optional Done button. The animated pieces keep their
 * own state through remember, an infinite transition or animate*AsState. Callers only pass plain
 * values, and the motion follows recomposition. Timing comes from MeuMotionSpecs and colors from
 * MeuTheme and MeuDesignTokens.
 */
package com.milezo.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Expressive motion primitives for Meu.
 *
 * These apply the specs in [MeuMotionSpecs] through the Compose animation
 * runtime so every surface shares the same motion: a warm
 * backdrop, staggered entrances, elastic checkmarks, and spring progress.
 */

@Composable
fun MeuSilkBackdrop(
    modifier: Modifier = Modifier,
    intensity: Float = 1f
) {
    // Both phases sweep 0 to 2π at unrelated periods of 12 s and 18.5 s, so the combined shape
    // repeats only every 444 s (their least common multiple). Restart causes no visible jump
    // because sin and cos give the same values at 2π as at 0.
    val transition = rememberInfiniteTransition(label = "meu_silk_backdrop")
    val phaseA by transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 12_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "silk_phase_a"
    )
    val phaseB by transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 18_500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "silk_phase_b"
    )
    val forest950 = MeuDesignTokens.FOREST_950
    val forest900 = MeuDesignTokens.FOREST_900
    val forest800 = MeuDesignTokens.FOREST_800
    val forest700 = MeuDesignTokens.FOREST_700
    val forest600 = MeuDesignTokens.FOREST_600
    val gold400 = MeuDesignTokens.GOLD_400
    val gold300 = MeuDesignTokens.GOLD_300

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Skips drawing when either side is zero, since every shape below is scaled from w and h.
        if (w <= 0f || h <= 0f) return@Canvas

        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(forest900, forest950),
                endY = h
            )
        )

        val sinA = sin(phaseA)
        val cosA = cos(phaseA)
        val sinB = sin(phaseB)
        val cosB = cos(phaseB)

        // x moves between 0.54w and 0.82w with phase B, and y moves between 0.16h and 0.40h with
        // phase A. Because the two phases run at different rates, the glow wanders in a loop
        // rather than a circle. With both phases at 0 the centre sits at (0.82w, 0.28h).
        val glowCenter = Offset(
            x = w * (0.68f + 0.14f * cosB),
            y = h * (0.28f + 0.12f * sinA)
        )
        // The radius is 0.78 of the longer side, so the glow covers most of the canvas. Only the
        // gold stop is multiplied by intensity, so intensity 0 removes the gold tint but keeps the
        // green glow.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    gold400.copy(alpha = 0.11f * intensity),
                    forest700.copy(alpha = 0.24f),
                    Color.Transparent
                ),
                center = glowCenter,
                radius = max(w, h) * 0.78f
            ),
            center = glowCenter,
            radius = max(w, h) * 0.78f
        )

        // The top edge is a cubic curve, and the path then drops to 1.15h and closes, filling
        // everything below the curve. Both ends lie outside the canvas (−0.1w and 1.12w), so the
        // sides never show while the curve moves. The start height y0 swings between 0.36h and
        // 0.48h.
        val baseRibbon = Path().apply {
            val y0 = h * 0.42f + sinA * h * 0.06f
            moveTo(-w * 0.1f, y0)
            cubicTo(
                w * 0.28f,
                h * 0.14f + cosA * h * 0.08f,
                w * 0.64f,
                h * 0.76f + sinB * h * 0.06f,
                w * 1.12f,
                h * 0.34f + cosB * h * 0.07f
            )
            lineTo(w * 1.12f, h * 1.15f)
            lineTo(-w * 0.1f, h * 1.15f)
            close()
        }
        drawPath(
            path = baseRibbon,
            brush = Brush.linearGradient(
                colors = listOf(
                    forest800.copy(alpha = 0.68f),
                    forest900.copy(alpha = 0.42f),
                    forest950.copy(alpha = 0.85f)
                ),
                start = Offset(0f, 0f),
                end = Offset(w, h)
            )
        )

        // This ribbon is built the same way but lower down, with y0 between 0.69h and 0.79h. It is
        // drawn after the base ribbon, so it paints over it.
        val foregroundRibbon = Path().apply {
            val y0 = h * 0.74f + cosB * h * 0.05f
            moveTo(-w * 0.1f, y0)
            cubicTo(
                w * 0.34f,
                h * 0.48f + sinB * h * 0.07f,
                w * 0.7f,
                h * 0.94f + cosA * h * 0.05f,
                w * 1.12f,
                h * 0.58f + sinA * h * 0.06f
            )
            lineTo(w * 1.12f, h * 1.15f)
            lineTo(-w * 0.1f, h * 1.15f)
            close()
        }
        drawPath(
            path = foregroundRibbon,
            brush = Brush.linearGradient(
                colors = listOf(
                    forest700.copy(alpha = 0.36f),
                    forest800.copy(alpha = 0.48f),
                    forest950.copy(alpha = 0.72f)
                ),
                start = Offset(w * 0.2f, 0f),
                end = Offset(w * 0.9f, h)
            )
        )

        // This path closes upward to −0.1h instead of downward, filling the area above its curve.
        // The gradient ends in transparent at 0.55h toward the right, so the sheen fades out
        // across the canvas.
        val topSheen = Path().apply {
            moveTo(-w * 0.08f, h * 0.18f + sinB * h * 0.05f)
            cubicTo(
                w * 0.36f,
                h * 0.36f + cosB * h * 0.06f,
                w * 0.68f,
                h * 0.04f + sinA * h * 0.06f,
                w * 1.1f,
                h * 0.26f + cosA * h * 0.05f
            )
            lineTo(w * 1.1f, -h * 0.1f)
            lineTo(-w * 0.08f, -h * 0.1f)
            close()
        }
        drawPath(
            path = topSheen,
            brush = Brush.linearGradient(
                colors = listOf(
                    forest600.copy(alpha = 0.2f),
                    forest800.copy(alpha = 0.34f),
                    Color.Transparent
                ),
                start = Offset(0f, 0f),
                end = Offset(w, h * 0.55f)
            )
        )

        // Uses the same height terms as baseRibbon but a shorter x span (−0.05w to 1.05w instead
        // of −0.1w to 1.12w). The gold line therefore follows the ribbon's upper edge closely
        // without lying exactly on it. If baseRibbon's heights change, these should change with
        // them.
        val innerCurveA = Path().apply {
            val y0 = h * 0.42f + sinA * h * 0.06f
            moveTo(-w * 0.05f, y0)
            cubicTo(
                w * 0.28f,
                h * 0.14f + cosA * h * 0.08f,
                w * 0.64f,
                h * 0.76f + sinB * h * 0.06f,
                w * 1.05f,
                h * 0.34f + cosB * h * 0.07f
            )
        }
        // The path is left open and drawn with a Stroke, so only the line shows. Transparent stops
        // at both ends of the horizontal gradient fade the line in and out near the sides, and its
        // gold alpha scales with intensity.
        drawPath(
            path = innerCurveA,
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    gold300.copy(alpha = 0.18f * intensity),
                    gold400.copy(alpha = 0.10f * intensity),
                    Color.Transparent
                )
            ),
            style = Stroke(width = 1.25.dp.toPx(), cap = StrokeCap.Round)
        )

        // Follows foregroundRibbon's height terms over the same shortened x span as innerCurveA.
        val innerCurveB = Path().apply {
            val y0 = h * 0.74f + cosB * h * 0.05f
            moveTo(-w * 0.05f, y0)
            cubicTo(
                w * 0.34f,
                h * 0.48f + sinB * h * 0.07f,
                w * 0.7f,
                h * 0.94f + cosA * h * 0.05f,
                w * 1.05f,
                h * 0.58f + sinA * h * 0.06f
            )
        }
        drawPath(
            path = innerCurveB,
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    gold400.copy(alpha = 0.11f * intensity),
                    gold300.copy(alpha = 0.15f * intensity),
                    Color.Transparent
                )
            ),
            style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

/**
 * The index is clamped to 0..7, so with the default 45 ms step, item 3 waits 135 ms and every item
 * from 7 on waits 315 ms. LaunchedEffect(Unit) runs once when the wrapper enters composition, so a
 * later change of index does not replay the entrance.
 */
@Composable
fun MeuStaggeredEntrance(
    index: Int,
    modifier: Modifier = Modifier,
    stepDelayMs: Int = 45,
    content: @Composable () -> Unit
) {
    val alpha = remember { Animatable(0f) }
    val offsetPx = with(LocalDensity.current) { 16.dp.toPx() }
    LaunchedEffect(Unit) {
        val delay = (index.coerceIn(0, 7)) * stepDelayMs
        if (delay > 0) delay(delay.toLong())
        alpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 320,
                easing = MeuMotionSpecs.entranceEasing
            )
        )
    }
    Box(
        modifier = modifier
            .graphicsLayer {
                // One value drives both effects. At p = 0 the content is invisible and 16 dp
                // lower, and at p = 1 it is opaque and in place. The state is read inside the
                // layer block, so each frame updates the layer rather than recomposing the
                // content.
                val p = alpha.value
                // Alpha is clamped so an easing that leaves 0..1 cannot produce an invalid
                // opacity, while translationY uses the raw value.
                this.alpha = p.coerceIn(0f, 1f)
                translationY = (1f - p) * offsetPx
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * The component never changes checked itself. A click gives haptic feedback and calls onToggle,
 * and the caller must pass the new value back. Passing indication = null removes the ripple.
 */
@Composable
fun MeuTactileCheckCircle(
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = MeuTheme.colors
    val haptic = LocalHapticFeedback.current
    val interaction = remember { MutableInteractionSource() }
    val target = if (checked) c.actionBg else Color.Transparent
    val bg by animateColorAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        label = "check_fill"
    )
    val ring = if (checked) c.actionBg else c.borderStrong
    val ringColor by animateColorAsState(
        targetValue = ring,
        animationSpec = tween(durationMillis = 200),
        label = "check_ring"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = MeuMotionSpecs.checkBounceSpring,
        label = "check_icon_scale"
    )
    val bounce = remember { Animatable(1f) }
    // The bounce runs only on becoming checked: it snaps to 0.84 and springs back to 1, while
    // unchecking does not bounce. The effect also runs on first composition, so a circle first
    // shown already checked bounces once.
    LaunchedEffect(checked) {
        if (checked) {
            bounce.snapTo(0.84f)
            bounce.animateTo(1f, MeuMotionSpecs.checkBounceSpring)
        }
    }
    Box(
        modifier = modifier
            .size(24.dp)
            .scale(bounce.value)
            .clip(CircleShape)
            .background(bg)
            .border(1.5.dp, ringColor, CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onToggle()
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Below 0.05 the icon is not composed at all. When unchecking, it disappears once its
        // spring shrinks it under that threshold.
        if (iconScale > 0.05f) {
            MeuIcon(
                iconRes = R.drawable.ic_meu_check,
                contentDescription = if (checked) "Completed" else "Mark done",
                modifier = Modifier.scale(iconScale),
                size = 13.dp,
                tint = c.actionText
            )
        }
    }
}

@Composable
fun MeuSpringProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 7.dp,
    gold: Boolean = false
) {
    val c = MeuTheme.colors
    // Progress is clamped before animating, so 1.4 shows a full bar and −0.2 an empty one.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = MeuMotionSpecs.progressSpring,
        label = "meu_spring_progress"
    )
    val fill = if (gold) c.gold else c.actionBg
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
            .background(c.sunken),
        contentAlignment = Alignment.TopStart
    ) {
        // Values under 0.005 draw no fill, so near-zero progress shows the bare track instead of a
        // tiny rounded sliver.
        if (animated > 0.005f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(animated)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
                    .background(fill)
            )
        }
    }
}

@Composable
fun MeuThinkingPulse(
    modifier: Modifier = Modifier,
    color: Color = MeuTheme.colors.gold
) {
    // A single 1.1 s phase drives all three dots, and each dot is offset by a fixed step to form
    // the wave.
    val infinite = rememberInfiniteTransition(label = "meu_thinking_pulse")
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "thinking_phase"
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot runs 0.9 rad behind the one before it. wave maps sin into 0..1, lift into 0 to
        // −3.5 dp (upward), and alpha into 0.35..1. At phase π/2, dot 0 has wave 1 and is fully
        // lifted and opaque. Dot 1 has wave 0.81, a lift of about −2.84 dp and alpha 0.88.
        repeat(3) { i ->
            val wave = ((sin(phase - i * 0.9f) + 1f) / 2f)
            val dotSize = 6.dp
            val lift = (-3.5f * wave).dp
            Box(
                modifier = Modifier
                    .offset(y = lift)
                    .size(dotSize)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.35f + 0.65f * wave))
            )
        }
    }
}

@Composable
fun MeuSheetHeader(
    title: String,
    subtitle: String? = null,
    onDone: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val c = MeuTheme.colors
    // The text column takes the remaining width through weight, so the Done button keeps its own
    // size. Top alignment keeps the button level with the title when a subtitle adds height.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = title,
                color = c.textPrimary,
                style = MeuTheme.type.headlineM
            )
            // A subtitle that is null, empty or only whitespace is omitted, not shown as a blank
            // line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = c.textSecondary,
                    style = MeuTheme.type.bodyS
                )
            }
        }
        // The Done button appears only when a callback is given.
        if (onDone != null) {
            MeuButton(
                label = "Done",
                onClick = onDone,
                variant = MeuButtonVariant.GHOST,
                size = MeuButtonSize.SM
            )
        }
    }
}
