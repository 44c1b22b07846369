/*
 * Turns the design tokens into a running Compose theme. It builds two MeuColors sets from the
 * Cream and Forest palettes, declares variable-font families, and defines the composition locals
 * behind MeuTheme.colors and MeuTheme.type. The MeuTheme composable picks a color set from the
 * mode, animates sixteen of its colors toward the new values and copies them into one MeuColors.
 * It then builds a matching Material 3 color scheme and typography and provides both the Meu
 * locals and MaterialTheme to the content. Code under MeuTheme can read either the Meu accessors
 * or MaterialTheme and gets the same animated colors for the shared roles.
 */
package com.milezo.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.milezo.app.R

/**
 * Accessors for the current Meu theme's colors and type scale,
 * read from the composition locals.
 */
object MeuTheme {
    val colors: MeuColors
        @Composable
        get() = LocalMeuColors.current

    /**
     * Returns the provided type scale, or a new default MeuTypeScale when no MeuTheme encloses the
     * caller.
     */
    val type: MeuTypeScale
        @Composable
        get() = LocalMeuType.current
}

/**
 * Arguments are positional, so they must stay in MeuColors's constructor order. Every argument
 * after the first is a Color, so moving a line still compiles but silently assigns that color to a
 * different role.
 */
val MeuCreamColors = MeuColors(
    false,
    MeuDesignTokens.Cream.bgPage,
    MeuDesignTokens.Cream.bgSurface,
    MeuDesignTokens.Cream.bgSunken,
    MeuDesignTokens.Cream.bgInverse,
    MeuDesignTokens.Cream.textPrimary,
    MeuDesignTokens.Cream.textSecondary,
    MeuDesignTokens.Cream.textTertiary,
    MeuDesignTokens.Cream.textInverse,
    MeuDesignTokens.Cream.borderSubtle,
    MeuDesignTokens.Cream.borderStrong,
    MeuDesignTokens.Cream.actionBg,
    MeuDesignTokens.Cream.actionBgHover,
    MeuDesignTokens.Cream.actionBgPressed,
    MeuDesignTokens.Cream.actionText,
    MeuDesignTokens.Cream.accentBg,
    MeuDesignTokens.Cream.textAccent,
    MeuDesignTokens.Cream.textAccentInverse,
    MeuDesignTokens.Cream.accentText,
    MeuDesignTokens.Cream.successBg,
    MeuDesignTokens.Cream.successText,
    MeuDesignTokens.Cream.warningBg,
    MeuDesignTokens.Cream.warningText,
    MeuDesignTokens.Cream.dangerBg,
    MeuDesignTokens.Cream.dangerText,
    MeuDesignTokens.Cream.dangerSolid,
    MeuDesignTokens.Cream.dangerOn,
    MeuDesignTokens.Cream.infoBg,
    MeuDesignTokens.Cream.infoText,
)

/**
 * Same argument order as MeuCreamColors but drawn from the Forest palette, with true in the
 * leading slot. Keep the two lists aligned whenever MeuColors gains or reorders a field.
 */
val MeuForestColors = MeuColors(
    true,
    MeuDesignTokens.Forest.bgPage,
    MeuDesignTokens.Forest.bgSurface,
    MeuDesignTokens.Forest.bgSunken,
    MeuDesignTokens.Forest.bgInverse,
    MeuDesignTokens.Forest.textPrimary,
    MeuDesignTokens.Forest.textSecondary,
    MeuDesignTokens.Forest.textTertiary,
    MeuDesignTokens.Forest.textInverse,
    MeuDesignTokens.Forest.borderSubtle,
    MeuDesignTokens.Forest.borderStrong,
    MeuDesignTokens.Forest.actionBg,
    MeuDesignTokens.Forest.actionBgHover,
    MeuDesignTokens.Forest.actionBgPressed,
    MeuDesignTokens.Forest.actionText,
    MeuDesignTokens.Forest.accentBg,
    MeuDesignTokens.Forest.textAccent,
    MeuDesignTokens.Forest.textAccentInverse,
    MeuDesignTokens.Forest.accentText,
    MeuDesignTokens.Forest.successBg,
    MeuDesignTokens.Forest.successText,
    MeuDesignTokens.Forest.warningBg,
    MeuDesignTokens.Forest.warningText,
    MeuDesignTokens.Forest.dangerBg,
    MeuDesignTokens.Forest.dangerText,
    MeuDesignTokens.Forest.dangerSolid,
    MeuDesignTokens.Forest.dangerOn,
    MeuDesignTokens.Forest.infoBg,
    MeuDesignTokens.Forest.infoText,
)

/**
 * This is the family's only entry: Normal weight, upright, with wght pinned at 400 and the custom
 * SOFT axis at 60. Compose's font matching serves other weight requests from this same entry.
 */
@OptIn(ExperimentalTextApi::class)
val frauncesFamily = FontFamily(
    Font(
        R.font.fraunces,
        weight = FontWeight.Normal,
        style = FontStyle.Normal,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(400),
            FontVariation.Setting("SOFT", 60f),
        ),
    ),
)

/**
 * Declared with FontStyle.Italic and its own font file, so italic text uses real italic outlines
 * instead of a slanted upright. It uses the same axis settings as frauncesFamily.
 */
@OptIn(ExperimentalTextApi::class)
val frauncesItalicFamily = FontFamily(
    Font(
        R.font.fraunces_italic,
        weight = FontWeight.Normal,
        style = FontStyle.Italic,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(400),
            FontVariation.Setting("SOFT", 60f),
        ),
    ),
)

/**
 * Three entries share one variable font file. Each sets the wght axis to the number of its
 * FontWeight, so asking for Medium renders the file at 500. A Bold request has no heavier entry
 * and falls to the closest one, SemiBold.
 */
@OptIn(ExperimentalTextApi::class)
val hankenGroteskFamily = FontFamily(
    Font(
        R.font.hanken_grotesk,
        weight = FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400)),
    ),
    Font(
        R.font.hanken_grotesk,
        weight = FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500)),
    ),
    Font(
        R.font.hanken_grotesk,
        weight = FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600)),
    ),
)

/**
 * Only Normal and Medium exist here, so any heavier weight resolves to the Medium entry at 500.
 */
@OptIn(ExperimentalTextApi::class)
val geistMonoFamily = FontFamily(
    Font(
        R.font.geist_mono,
        weight = FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400)),
    ),
    Font(
        R.font.geist_mono,
        weight = FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500)),
    ),
)

/** Composition locals for design tokens. */
val LocalMeuColors: ProvidableCompositionLocal<MeuColors> = compositionLocalOf { MeuCreamColors }
/**
 * LocalMeuColors uses compositionLocalOf because MeuTheme provides a new MeuColors on every
 * animation frame, and that local recomposes only the code that reads it. The type scale is
 * remembered once per MeuTheme, so a static local suits it; a static local would recompose the
 * whole subtree if its value changed.
 */
val LocalMeuType: ProvidableCompositionLocal<MeuTypeScale> = staticCompositionLocalOf { MeuTypeScale() }

/**
 * Syncs design tokens to Compose + Material 3. Switching [mode] animates the
 * main surface, text, border and action colors.
 */
@Composable
fun MeuTheme(
    mode: MeuThemeMode = MeuThemeMode.CREAM,
    content: @Composable () -> Unit,
) {
    // Any mode other than FOREST, including the default CREAM, selects the light set.
    val target = if (mode == MeuThemeMode.FOREST) MeuForestColors else MeuCreamColors
    // One 300 ms tween is shared by all sixteen color animations, so they start and finish
    // together.
    val animSpec = tween<Color>(durationMillis = 300, easing = FastOutSlowInEasing)
    // On first composition each animated value equals its target. After a mode change it moves
    // from its current value, so flipping the mode again mid-transition turns back from wherever
    // the colors are.
    val page by animateColorAsState(target.page, animSpec, label = "meu_theme_page")
    val surface by animateColorAsState(target.surface, animSpec, label = "meu_theme_surface")
    val sunken by animateColorAsState(target.sunken, animSpec, label = "meu_theme_sunken")
    val inverse by animateColorAsState(target.inverse, animSpec, label = "meu_theme_inverse")
    val textPrimary by animateColorAsState(target.textPrimary, animSpec, label = "meu_theme_text_primary")
    val textSecondary by animateColorAsState(target.textSecondary, animSpec, label = "meu_theme_text_secondary")
    val textTertiary by animateColorAsState(target.textTertiary, animSpec, label = "meu_theme_text_tertiary")
    val textInverse by animateColorAsState(target.textInverse, animSpec, label = "meu_theme_text_inverse")
    val borderSubtle by animateColorAsState(target.borderSubtle, animSpec, label = "meu_theme_border_subtle")
    val borderStrong by animateColorAsState(target.borderStrong, animSpec, label = "meu_theme_border_strong")
    val actionBg by animateColorAsState(target.actionBg, animSpec, label = "meu_theme_action_bg")
    val actionHover by animateColorAsState(target.actionHover, animSpec, label = "meu_theme_action_hover")
    val actionPressed by animateColorAsState(target.actionPressed, animSpec, label = "meu_theme_action_pressed")
    val actionText by animateColorAsState(target.actionText, animSpec, label = "meu_theme_action_text")
    val goldText by animateColorAsState(target.goldText, animSpec, label = "meu_theme_gold_text")
    val goldTextInverse by animateColorAsState(target.goldTextInverse, animSpec, label = "meu_theme_gold_text_inv")

    // copy keeps target's fields that are not listed, such as isDark, gold, onGold, claySolid and
    // onClay, so those switch at once while the sixteen above fade. For example, switching to
    // FOREST sets isDark to true on the first frame while page is still close to Cream's value.
    val c = target.copy(
        page = page,
        surface = surface,
        sunken = sunken,
        inverse = inverse,
        textPrimary = textPrimary,
        textSecondary = textSecondary,
        textTertiary = textTertiary,
        textInverse = textInverse,
        borderSubtle = borderSubtle,
        borderStrong = borderStrong,
        actionBg = actionBg,
        actionHover = actionHover,
        actionPressed = actionPressed,
        actionText = actionText,
        goldText = goldText,
        goldTextInverse = goldTextInverse,
    )

    // Created once per MeuTheme call site and reused across recompositions. LocalMeuType therefore
    // keeps the same instance and its static local does not force the subtree to recompose.
    val type = remember { MeuTypeScale() }

    // Both builders receive the same fourteen roles from c. The branch only changes the defaults
    // Material 3 fills in for roles not passed, and it follows isDark, which flips immediately
    // rather than fading. The scheme is rebuilt on each frame while the colors animate.
    val colorScheme = if (c.isDark) {
        darkColorScheme(
            primary = c.actionBg,
            onPrimary = c.actionText,
            secondary = c.gold,
            onSecondary = c.onGold,
            background = c.page,
            onBackground = c.textPrimary,
            surface = c.surface,
            onSurface = c.textPrimary,
            surfaceVariant = c.sunken,
            onSurfaceVariant = c.textSecondary,
            error = c.claySolid,
            onError = c.onClay,
            outline = c.borderStrong,
            outlineVariant = c.borderSubtle,
        )
    } else {
        lightColorScheme(
            primary = c.actionBg,
            onPrimary = c.actionText,
            secondary = c.gold,
            onSecondary = c.onGold,
            background = c.page,
            onBackground = c.textPrimary,
            surface = c.surface,
            onSurface = c.textPrimary,
            surfaceVariant = c.sunken,
            onSurfaceVariant = c.textSecondary,
            error = c.claySolid,
            onError = c.onClay,
            outline = c.borderStrong,
            outlineVariant = c.borderSubtle,
        )
    }

    // It needs no remember keys because type never changes for this call site. The Meu scale fills
    // twelve Material slots, and the remaining slots keep Material 3's defaults.
    val typography = remember {
        Typography(
            displayMedium = type.displayM,
            headlineLarge = type.headlineL,
            headlineMedium = type.headlineM,
            titleLarge = type.titleL,
            titleMedium = type.titleM,
            titleSmall = type.titleS,
            bodyLarge = type.bodyL,
            bodyMedium = type.bodyM,
            bodySmall = type.bodyS,
            labelLarge = type.labelL,
            labelMedium = type.labelM,
            labelSmall = type.labelS,
        )
    }

    // Provides the animated copy c, not target, so readers of MeuTheme.colors see the same
    // in-between colors that the Material scheme carries.
    CompositionLocalProvider(
        LocalMeuColors provides c,
        LocalMeuType provides type,
    ) {
        // MaterialTheme receives content directly, so the content composes inside both the Meu
        // locals and Material's scheme and typography.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content,
        )
    }
}
