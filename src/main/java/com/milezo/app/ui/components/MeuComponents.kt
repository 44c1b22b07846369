/*
 * Builds the app's shared Compose widgets (icons, buttons, chips, text fields, tiles, badges,
 * tabs, the bottom dock and the launch overlay) from colors and type read from MeuTheme and radii
 * from MeuDesignTokens. Most widgets get their look from a chain of clip, background, border and
 * padding modifiers on a Row, Column or Box. Taps go through clickable or selectable, with a role
 * set for accessibility. The only state kept is local to one call: press state and a shrinking
 * font scale in the button, animated offsets and scales in the dock, and a scale animation in the
 * overlay. No widget reads or writes app data; values come in as parameters and clicks go back out
 * through lambdas.
 */
package com.milezo.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme
import kotlinx.coroutines.delay

/**
 * The shared Meu components that the screens, the dock and the launch seal draw with.
 */

@Composable
fun MeuIcon(
    iconRes: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = MeuTheme.colors.textPrimary,
) {
    // The size modifier is chained after the caller's modifier, so the caller's modifiers apply
    // first; tint recolors the whole painter.
    Icon(painterResource(iconRes), contentDescription, modifier.size(size), tint = tint)
}

@Composable
fun MeuButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: MeuButtonVariant = MeuButtonVariant.PRIMARY,
    size: MeuButtonSize = MeuButtonSize.LG,
    icon: Int? = null,
    enabled: Boolean = true,
) {
    val c = MeuTheme.colors
    // This interaction source is also given to clickable below, so the same press events drive the
    // scale animation and the PRIMARY pressed color. Indication is null, so there is no ripple and
    // these are the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed the whole button shrinks to 97% on the subtle press spring, and it springs
    // back to full size on release.
    val press by animateFloatAsState(if (pressed) 0.97f else 1f, MeuMotionSpecs.subtlePressSpring, label = "meu_button_press")
    // Each variant picks a background and a content color. Only PRIMARY changes its background
    // while pressed, and only SECONDARY gets an outline, which is added in the modifier chain
    // below.
    val (bg, fg) = when (variant) {
        MeuButtonVariant.PRIMARY -> (if (pressed) c.actionPressed else c.actionBg) to c.actionText
        MeuButtonVariant.SECONDARY -> c.surface to c.textPrimary
        MeuButtonVariant.GHOST -> Color.Transparent to c.textPrimary
        MeuButtonVariant.GOLD -> c.gold to c.onGold
        MeuButtonVariant.DANGER -> c.claySolid to c.onClay
    }
    // The full radius makes a pill. The same shape is used for clip and border, so the outline
    // follows the rounded edge.
    val shape = RoundedCornerShape(MeuDesignTokens.radiusFull)
    // Order matters here. Scale comes first so the whole pill shrinks, clip comes before
    // background so the fill is rounded, and padding comes last, inside clickable, so the side
    // padding is part of the touch area. A disabled button is drawn at 45% opacity with clickable
    // turned off, so onClick never fires.
    Row(
        modifier = modifier
            .scale(press)
            .heightIn(min = size.height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(bg)
            .then(if (variant == MeuButtonVariant.SECONDARY) Modifier.border(1.dp, c.borderStrong, shape) else Modifier)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = size.horizontalPad),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional leading icon is 16dp and uses the same content color as the label.
        if (icon != null) MeuIcon(icon, null, size = 16.dp, tint = fg)
        // The label stays on one line; one too wide for the button steps its font down until it fits.
        val style = if (size == MeuButtonSize.SM) MeuTheme.type.labelM else MeuTheme.type.labelL
        // Keyed on the label, so a new label starts again at full size. Each layout that overflows
        // the width lowers the scale by 0.05 and causes another layout, until the text fits or the
        // scale is no longer above 0.6. For example, a label that first fits at 0.85 goes 1, 0.95,
        // 0.9, 0.85 over three passes.
        var fontScale by remember(label) { mutableFloatStateOf(1f) }
        Text(
            label, style = style.copy(fontSize = style.fontSize * fontScale), color = fg, maxLines = 1, softWrap = false,
            onTextLayout = { if (it.didOverflowWidth && fontScale > 0.6f) fontScale -= 0.05f },
        )
    }
}

@Composable
fun MeuChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: Int? = null,
) {
    val c = MeuTheme.colors
    val shape = RoundedCornerShape(MeuDesignTokens.radiusFull)
    // Selected chips use the action colors. The border switches to the action background too, so
    // it blends into the fill instead of outlining it.
    val fg = if (selected) c.actionText else c.textPrimary
    // selectable with the Checkbox role reports the selected state to accessibility. The chip
    // never toggles itself; the caller decides the new value in onClick.
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(shape)
            .background(if (selected) c.actionBg else c.surface)
            .border(1.dp, if (selected) c.actionBg else c.borderSubtle, shape)
            .selectable(selected = selected, role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) MeuIcon(leadingIcon, null, size = 14.dp, tint = fg)
        Text(label, style = MeuTheme.type.labelM, color = fg, maxLines = 1)
    }
}

@Composable
fun MeuTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    error: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // maxLines defaults to 1 for a single-line field and to Int.MAX_VALUE otherwise, so a
    // multi-line field grows with no cap unless the caller sets one.
    val c = MeuTheme.colors
    val shape = RoundedCornerShape(MeuDesignTokens.radiusMd)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MeuTheme.type.labelS, color = c.textSecondary)
        // The box look is set on BasicTextField's own modifier, so the padded area belongs to the
        // editable region. The border turns to the clay text color whenever error is non-null,
        // even for an empty string.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.surface)
                .border(1.dp, if (error != null) c.clayText else c.borderSubtle, shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            textStyle = MeuTheme.type.bodyM.copy(color = c.textPrimary),
            cursorBrush = SolidColor(c.textPrimary),
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only while value is empty. It is drawn before inner(),
                    // so the cursor and typed text draw over it.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = MeuTheme.type.bodyM, color = c.textTertiary)
                    }
                    inner()
                }
            },
        )
        // The error message sits under the field in the same clay color as the border.
        if (error != null) Text(error, style = MeuTheme.type.bodyS, color = c.clayText)
    }
}

/** A vertical stack of tiles. */
@Composable
fun MeuPack(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tiles fill the width with 10dp between them; the caller's content runs in ColumnScope.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
fun MeuPackTile(
    modifier: Modifier = Modifier,
    tone: MeuPackTileTone = MeuPackTileTone.SURFACE,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MeuTheme.colors
    val shape = RoundedCornerShape(MeuDesignTokens.radiusLg)
    // Clickable is added only when onClick is given, so a plain tile has no touch handling or
    // ripple. It comes before padding, so taps on the padding count. Every tone gets the same
    // subtle border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(packTileColor(tone, c))
            .border(1.dp, c.borderSubtle, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Maps each tone to one theme background. The when has no else branch, so every tone value must
 * have its own case.
 */
private fun packTileColor(tone: MeuPackTileTone, c: MeuColors): Color = when (tone) {
    MeuPackTileTone.SURFACE -> c.surface
    MeuPackTileTone.BRAND -> c.actionBg
    MeuPackTileTone.GOLD -> c.gold
    MeuPackTileTone.SUNKEN -> c.sunken
    MeuPackTileTone.LEAF -> c.leafBg
    MeuPackTileTone.AMBER -> c.amberBg
    MeuPackTileTone.CLAY -> c.clayBg
    MeuPackTileTone.LAKE -> c.lakeBg
}

@Composable
fun MeuOverline(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MeuTheme.colors.textTertiary,
) {
    Text(text, modifier = modifier, style = MeuTheme.type.overline, color = color)
}

@Composable
fun MeuBadge(
    label: String,
    tone: MeuBadgeTone = MeuBadgeTone.NEUTRAL,
    iconRes: Int? = null,
) {
    val c = MeuTheme.colors
    // Each tone picks a background and a matching text color. NEUTRAL sits on the sunken color,
    // and the status tones use their paired Bg and Text colors.
    val (bg, fg) = when (tone) {
        MeuBadgeTone.NEUTRAL -> c.sunken to c.textSecondary
        MeuBadgeTone.VERIFIED_GOLD -> c.gold to c.onGold
        MeuBadgeTone.BRAND -> c.actionBg to c.actionText
        MeuBadgeTone.SUCCESS -> c.leafBg to c.leafText
        MeuBadgeTone.WARNING -> c.amberBg to c.amberText
        MeuBadgeTone.DANGER -> c.clayBg to c.clayText
        MeuBadgeTone.INFO -> c.lakeBg to c.lakeText
    }
    // The badge sizes itself to its content: 8dp padding at the sides, 3dp above and below, and an
    // 11dp icon.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) MeuIcon(iconRes, null, size = 11.dp, tint = fg)
        Text(label, style = MeuTheme.type.labelS, color = fg, maxLines = 1)
    }
}

/** A row with a hairline divider below it. */
@Composable
fun MeuHairlineRow(
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    verticalPadding: Dp = 12.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        // Click and padding sit on this inner column, so the tappable area includes the vertical
        // padding but not the divider below it.
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(vertical = verticalPadding),
            content = content,
        )
        if (showDivider) HorizontalDivider(thickness = 1.dp, color = MeuTheme.colors.borderSubtle)
    }
}

@Composable
fun MeuSegmentedTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    val c = MeuTheme.colors
    val shape = RoundedCornerShape(MeuDesignTokens.radiusFull)
    // The sunken track has a 4dp inset, so the selected surface pill shows a ring of track around
    // it.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.sunken)
            .padding(4.dp),
    ) {
        // Every tab gets weight 1, so all tabs share the width equally. A selectedIndex outside 0
        // until tabs.size highlights no tab. Tapping the tab that is already selected still calls
        // onSelect with its index.
        tabs.forEachIndexed { index, tab ->
            val selected = index == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(shape)
                    .background(if (selected) c.surface else Color.Transparent)
                    .selectable(selected = selected, role = Role.Tab, onClick = { onSelect(index) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(tab, style = MeuTheme.type.labelM, color = if (selected) c.textPrimary else c.textSecondary, maxLines = 1)
            }
        }
    }
}

@Composable
fun MeuIconActionButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    emphasize: Boolean = false,
) {
    val c = MeuTheme.colors
    // A fixed 40dp circle. emphasize switches the fill, the border and the icon tint to the action
    // colors.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (emphasize) c.actionBg else c.surface)
            .border(1.dp, if (emphasize) c.actionBg else c.borderSubtle, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MeuIcon(iconRes, contentDescription, size = 18.dp, tint = if (emphasize) c.actionText else c.textPrimary)
    }
}

/** Line icons drawn as vectors, tinted by the caller. */
object MeuLineIcons {
    /**
     * lazy builds the vector on first read and reuses it after that. The 24 by 24 viewport matches
     * the 24dp size, so one path unit is one dp. The black stroke only carries the shape; an
     * Icon's tint supplies the color.
     */
    val check: ImageVector by lazy {
        ImageVector.Builder("meu_check", 24.dp, 24.dp, 24f, 24f).path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Two strokes with round caps and joins: down-right from (5, 12.5) to (10, 17.5), then
            // up-right to (19, 7).
            moveTo(5f, 12.5f)
            lineTo(10f, 17.5f)
            lineTo(19f, 7f)
        }.build()
    }
}

/** The floating dock: one tab per [MeuNavTab], with a pill that springs to the selected one. */
@Composable
fun MeuBottomBar(
    selected: MeuNavTab,
    onSelect: (MeuNavTab) -> Unit,
) {
    val c = MeuTheme.colors
    // entries are in declaration order, so each tab's ordinal is its slot index in the bar.
    val tabs = MeuNavTab.entries
    // Padding is applied before height and clip, so the 64dp bar is inset 16dp from the sides and
    // sits above the navigation bar. maxWidth below is the width inside that inset.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
            .background(MeuDesignTokens.FOREST_900),
    ) {
        // Each tab gets an equal share of the width. With a 360dp inner width and four entries,
        // tabWidth is 90dp, and the tab with ordinal 2 puts the pill's left edge at 180dp.
        val tabWidth = maxWidth / tabs.size
        // Animates the pill's left edge on the pill spring whenever selected changes.
        val pillX by animateDpAsState(tabWidth * selected.ordinal, MeuMotionSpecs.pillSpring, label = "meu_dock_pill")
        // The pill is drawn before the Row, so inside the Box it sits behind the icons and labels.
        // Its 6dp padding shrinks it inside its tab slot.
        Box(
            Modifier
                .offset(x = pillX)
                .width(tabWidth)
                .fillMaxHeight()
                .padding(6.dp)
                .clip(RoundedCornerShape(MeuDesignTokens.radiusFull))
                .background(c.gold),
        )
        Row(Modifier.fillMaxSize()) {
            tabs.forEach { tab ->
                val isSelected = tab == selected
                // The selected tab lifts 2dp and its icon grows to 112%; both spring back once the
                // tab is deselected.
                val lift by animateDpAsState(if (isSelected) (-2).dp else 0.dp, MeuMotionSpecs.dockSpring, label = "meu_dock_lift")
                val pop by animateFloatAsState(if (isSelected) 1.12f else 1f, MeuMotionSpecs.iconPopSpring, label = "meu_dock_icon")
                // Selected content uses onGold so it reads on the gold pill; the other tabs use
                // light stone on the dark forest bar.
                val fg = if (isSelected) c.onGold else MeuDesignTokens.STONE_100
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(tab) })
                        .offset(y = lift),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MeuIcon(tab.iconRes, null, Modifier.scale(pop), size = 20.dp, tint = fg)
                    Text(tab.label, style = MeuTheme.type.labelS, color = fg, maxLines = 1)
                }
            }
        }
    }
}

/** The dark launch seal: the seal grows in, holds, then [onFinished] is called and it fades out. */
@Composable
fun MeuSealLaunchOverlay(
    visible: Boolean,
    onFinished: () -> Unit,
) {
    // The seal starts at 82%, and remember keeps the same Animatable across recompositions.
    val scale = remember { Animatable(0.82f) }
    // Keyed on visible, so the grow, hold and callback run each time visible becomes true. If
    // visible changes or the overlay leaves composition, the run is cancelled before onFinished.
    // The timing is a 520ms grow plus a 380ms hold, so onFinished fires about 900ms after visible
    // turns true.
    LaunchedEffect(visible) {
        if (visible) {
            scale.animateTo(1f, tween(520, easing = MeuMotionSpecs.entranceEasing))
            delay(380)
            onFinished()
        }
    }
    // The 280ms fade runs only once visible is passed as false. This composable never changes
    // visible itself, so it stays until the caller hides it.
    AnimatedVisibility(visible = visible, exit = fadeOut(tween(280))) {
        // The no-op clickable with no indication takes taps on the full-screen overlay, so content
        // beneath does not react while it is shown.
        Box(
            Modifier
                .fillMaxSize()
                .background(MeuDesignTokens.FOREST_950)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            // Reading scale.value here makes each animation frame recompose the seal at its new
            // size.
            Column(Modifier.scale(scale.value), horizontalAlignment = Alignment.CenterHorizontally) {
                MeuIcon(R.drawable.ic_meu_seal, "MEU seal", size = 72.dp, tint = MeuDesignTokens.GOLD_400)
                Text("MEU", style = MeuTheme.type.headlineM, color = MeuDesignTokens.STONE_100)
            }
        }
    }
}
