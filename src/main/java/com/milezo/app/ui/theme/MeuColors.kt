/*
 * Holds one immutable color palette of page, text, border, action and accent roles plus a dark
 * flag. Three alias colors default to fixed design tokens unless passed in. The getters at the end
 * derive screen-facing names from the role fields, so changing a role changes its aliases too.
 */
package com.milezo.app.ui.theme

import androidx.compose.ui.graphics.Color

data class MeuColors(
    val isDark: Boolean,

    // Page & Surfaces
    val page: Color,
    val surface: Color,
    val sunken: Color,
    val inverse: Color,

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textInverse: Color,

    // Borders
    val borderSubtle: Color,
    val borderStrong: Color,

    // Actions
    val actionBg: Color,
    val actionHover: Color,
    val actionPressed: Color,
    val actionText: Color,

    // Gold
    val gold: Color,
    val goldText: Color,
    val goldTextInverse: Color,
    val onGold: Color,

    // Leaf
    val leafBg: Color,
    val leafText: Color,

    // Amber
    val amberBg: Color,
    val amberText: Color,

    // Clay
    val clayBg: Color,
    val clayText: Color,
    val claySolid: Color,
    val onClay: Color,

    // Lake
    val lakeBg: Color,
    val lakeText: Color,

    // Aliases
    val forest900: Color = MeuDesignTokens.FOREST_900,
    val forest800: Color = MeuDesignTokens.FOREST_800,
    val cream100:  Color = MeuDesignTokens.STONE_100,
) {
    // Names the screens read for roles above.
    val accent: Color get() = goldText
    /**
     * Gold at 16% opacity, recomputed on each read, so it follows this palette's gold.
     */
    val accentSoft: Color get() = gold.copy(alpha = 0.16f)
    /**
     * The same gold at 22% opacity, a little stronger than accentSoft.
     */
    val accentSurface: Color get() = gold.copy(alpha = 0.22f)
    val success: Color get() = leafText
    val textLabel: Color get() = textSecondary
    val textMuted: Color get() = textTertiary
    val brass: Color get() = gold
    /**
     * Reads forest900, which stays FOREST_900 unless the constructor overrode it.
     */
    val pageDark: Color get() = forest900
}
