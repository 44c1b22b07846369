/*
 * Holds the app's fixed design values as Compose Color and Dp constants: seven eleven-step color
 * ramps, a corner radius scale, and two semantic palettes, Cream and Forest, that name each color
 * by its role. The semantic palettes repeat hex literals instead of referring to the ramp vals.
 * Editing a ramp entry therefore leaves Cream and Forest unchanged, and each palette entry has to
 * be edited on its own. MeuTheme.kt reads the Cream and Forest objects field by field to build its
 * two MeuColors sets.
 */
package com.milezo.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Design tokens for Compose: color ramps, the radius scale and the
 * Cream (light) and Forest (dark) semantic palettes.
 */
object MeuDesignTokens {

    // === Forest ramp ===
    val FOREST_50  = Color(0xFFEFF9F4)
    /**
     * Steps run from lightest at 50 to darkest at 950. FOREST_800's value is what Cream uses for
     * textPrimary and actionBg, and FOREST_900's is Forest's bgPage.
     */
    val FOREST_100 = Color(0xFFDCF1E8)
    val FOREST_200 = Color(0xFFBCE2D2)
    val FOREST_300 = Color(0xFF94CCB7)
    val FOREST_400 = Color(0xFF65B095)
    val FOREST_500 = Color(0xFF3B9276)
    val FOREST_600 = Color(0xFF23735C)
    val FOREST_700 = Color(0xFF185644)
    val FOREST_800 = Color(0xFF0E3B2E)
    val FOREST_900 = Color(0xFF062C21)
    val FOREST_950 = Color(0xFF031C15)

    // === Stone ramp (neutral) ===
    val STONE_50  = Color(0xFFF9F6ED)
    /**
     * Cream's page, surface and sunken backgrounds equal STONE_100, STONE_50 and STONE_200 by
     * value, so the light mode is built mainly on this neutral ramp.
     */
    val STONE_100 = Color(0xFFF2ECDD)
    val STONE_200 = Color(0xFFE6DFCE)
    val STONE_300 = Color(0xFFD4CEBC)
    val STONE_400 = Color(0xFFB5B29F)
    val STONE_500 = Color(0xFF8D9280)
    val STONE_600 = Color(0xFF5E6C5E)
    val STONE_700 = Color(0xFF44584D)
    val STONE_800 = Color(0xFF283D35)
    val STONE_900 = Color(0xFF162822)
    val STONE_950 = Color(0xFF0A1A14)

    // === Gold ramp (accent) ===
    val GOLD_50  = Color(0xFFFCF7E8)
    /**
     * GOLD_400's value is accentBg in both palettes, so the gold accent fill does not change
     * between light and dark mode.
     */
    val GOLD_100 = Color(0xFFF9EED1)
    val GOLD_200 = Color(0xFFF4DFB0)
    val GOLD_300 = Color(0xFFEACC8C)
    val GOLD_400 = Color(0xFFD9B56B)
    val GOLD_500 = Color(0xFFC99F49)
    val GOLD_600 = Color(0xFFB5892F)
    val GOLD_700 = Color(0xFF896009)
    val GOLD_800 = Color(0xFF714D0E)
    val GOLD_900 = Color(0xFF533709)
    val GOLD_950 = Color(0xFF352206)

    // === Clay ramp (danger) ===
    val CLAY_50  = Color(0xFFFFF2EF)
    /**
     * Cream takes its danger background from CLAY_100 and its text from CLAY_700, while Forest
     * uses CLAY_900 and CLAY_200, so background and text swap ends of the ramp between modes.
     */
    val CLAY_100 = Color(0xFFFFE4DF)
    val CLAY_200 = Color(0xFFFFCDC3)
    val CLAY_300 = Color(0xFFFEAC9B)
    val CLAY_400 = Color(0xFFF2846E)
    val CLAY_500 = Color(0xFFE05C47)
    val CLAY_600 = Color(0xFFC13E2E)
    val CLAY_700 = Color(0xFF9E2E21)
    val CLAY_800 = Color(0xFF7D241A)
    val CLAY_900 = Color(0xFF5E1B13)
    val CLAY_950 = Color(0xFF3D110C)

    // === Amber ramp (warning) ===
    val AMBER_50  = Color(0xFFFFF5EA)
    val AMBER_100 = Color(0xFFFFEBD6)
    val AMBER_200 = Color(0xFFFFD7B2)
    val AMBER_300 = Color(0xFFFFBF86)
    val AMBER_400 = Color(0xFFFB9E50)
    val AMBER_500 = Color(0xFFE7802F)
    val AMBER_600 = Color(0xFFC06325)
    val AMBER_700 = Color(0xFF9C4D1E)
    val AMBER_800 = Color(0xFF773917)
    val AMBER_900 = Color(0xFF582910)
    val AMBER_950 = Color(0xFF3A1A0A)

    // === Leaf ramp (success) ===
    val LEAF_50  = Color(0xFFEEFBF0)
    /**
     * The status ramps follow one pattern: Cream uses step 100 as background and step 800 as text
     * for leaf, amber and lake (clay text is 700), and Forest uses step 900 and step 200.
     */
    val LEAF_100 = Color(0xFFDAF8DF)
    val LEAF_200 = Color(0xFFBAEFC4)
    val LEAF_300 = Color(0xFF8FE1A1)
    val LEAF_400 = Color(0xFF61CB7C)
    val LEAF_500 = Color(0xFF37B05D)
    val LEAF_600 = Color(0xFF1E8E46)
    val LEAF_700 = Color(0xFF117037)
    val LEAF_800 = Color(0xFF0A562B)
    val LEAF_900 = Color(0xFF074120)
    val LEAF_950 = Color(0xFF042914)

    // === Lake ramp (info) ===
    val LAKE_50  = Color(0xFFEEF9FF)
    val LAKE_100 = Color(0xFFDEF2FF)
    val LAKE_200 = Color(0xFFBCE5FE)
    val LAKE_300 = Color(0xFF95D0F5)
    val LAKE_400 = Color(0xFF66B4E5)
    val LAKE_500 = Color(0xFF3D98D1)
    val LAKE_600 = Color(0xFF1C78B1)
    val LAKE_700 = Color(0xFF125D8E)
    val LAKE_800 = Color(0xFF0C466E)
    val LAKE_900 = Color(0xFF0A3351)
    val LAKE_950 = Color(0xFF082136)

    // === Radius scale (dp) ===
    val radiusXs: Dp   = 4.dp
    /**
     * All radii are Dp, so they scale with screen density rather than being fixed pixel counts.
     */
    val radiusSm: Dp   = 8.dp
    val radiusMd: Dp   = 12.dp
    val radiusLg: Dp   = 16.dp
    val radiusXl: Dp   = 24.dp
    val radius2xl: Dp  = 32.dp
    /**
     * Far larger than ordinary components, so a RoundedCornerShape given this size scales the
     * corners down until they fit, which draws fully rounded ends.
     */
    val radiusFull: Dp = 999.dp

    // === Cream (light) semantic palette ===
    object Cream {
        /**
         * Each Cream val has a same-named counterpart in Forest, and MeuTheme.kt reads both
         * objects in the same order. A role added here needs a matching entry in Forest and in
         * both MeuColors lists.
         */
        val bgPage             = Color(0xFFF2ECDD)
        val bgSurface          = Color(0xFFF9F6ED)
        val bgSunken           = Color(0xFFE6DFCE)
        val bgInverse          = Color(0xFF0E3B2E)
        val textPrimary        = Color(0xFF0E3B2E)
        val textSecondary      = Color(0xFF44584D)
        val textTertiary       = Color(0xFF5E6C5E)
        val textInverse        = Color(0xFFF2ECDD)
        val textAccent         = Color(0xFF896009)   // gold_700
        val textAccentInverse  = Color(0xFFD9B56B)   // gold_400
        val borderSubtle       = Color(0xFFD4CEBC)
        val borderStrong       = Color(0xFF5E6C5E)
        /**
         * Hover sits one ramp step lighter and pressed one step darker (FOREST_900) than this
         * FOREST_800 base.
         */
        val actionBg           = Color(0xFF0E3B2E)
        val actionBgHover      = Color(0xFF185644)   // forest_700
        val actionBgPressed    = Color(0xFF062C21)
        val actionText         = Color(0xFFF2ECDD)
        val accentBg           = Color(0xFFD9B56B)
        val accentText         = Color(0xFF062C21)
        val focusRing          = Color(0xFF0E3B2E)
        val successBg          = Color(0xFFDAF8DF)
        val successText        = Color(0xFF0A562B)
        val warningBg          = Color(0xFFFFEBD6)
        val warningText        = Color(0xFF773917)
        val dangerBg           = Color(0xFFFFE4DF)
        val dangerText         = Color(0xFF9E2E21)
        /**
         * The filled danger color is CLAY_600, and dangerOn is the STONE_50 value for content
         * drawn on top of it.
         */
        val dangerSolid        = Color(0xFFC13E2E)
        val dangerOn           = Color(0xFFF9F6ED)
        val infoBg             = Color(0xFFDEF2FF)
        val infoText           = Color(0xFF0C466E)
    }

    // === Forest (dark) semantic palette ===
    object Forest {
        /**
         * Dark mode inverts the Cream roles: page, surface and sunken come from FOREST_900,
         * FOREST_800 and FOREST_950. bgInverse and textPrimary reuse Cream's page color.
         */
        val bgPage             = Color(0xFF062C21)
        val bgSurface          = Color(0xFF0E3B2E)
        val bgSunken           = Color(0xFF031C15)
        val bgInverse          = Color(0xFFF2ECDD)
        val textPrimary        = Color(0xFFF2ECDD)
        val textSecondary      = Color(0xFFBCE2D2)
        val textTertiary       = Color(0xFF94CCB7)
        val textInverse        = Color(0xFF062C21)
        val textAccent         = Color(0xFFD9B56B)   // gold_400
        val textAccentInverse  = Color(0xFF896009)   // gold_700
        val borderSubtle       = Color(0xFF185644)
        val borderStrong       = Color(0xFF65B095)
        /**
         * The primary action becomes a light fill with dark text. Hover moves lighter to STONE_50
         * and pressed darker to STONE_200, the same direction as Cream's hover and pressed steps.
         */
        val actionBg           = Color(0xFFF2ECDD)
        val actionBgHover      = Color(0xFFF9F6ED)
        val actionBgPressed    = Color(0xFFE6DFCE)
        val actionText         = Color(0xFF062C21)
        val accentBg           = Color(0xFFD9B56B)
        val accentText         = Color(0xFF062C21)
        val focusRing          = Color(0xFFD9B56B)
        val successBg          = Color(0xFF074120)
        val successText        = Color(0xFFBAEFC4)
        val warningBg          = Color(0xFF582910)
        val warningText        = Color(0xFFFFD7B2)
        val dangerBg           = Color(0xFF5E1B13)
        val dangerText         = Color(0xFFFFCDC3)
        /**
         * The solid danger fill uses the lighter CLAY_400 instead of Cream's CLAY_600, with the
         * darkest CLAY_950 for content on it.
         */
        val dangerSolid        = Color(0xFFF2846E)
        val dangerOn           = Color(0xFF3D110C)
        val infoBg             = Color(0xFF0A3351)
        val infoText           = Color(0xFFBCE5FE)
    }
}
