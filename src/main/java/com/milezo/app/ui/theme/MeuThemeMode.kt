/*
 * Names two palettes, each with a wire string and a label; fromWire maps strings back to a
 * palette.
 */
package com.milezo.app.ui.theme

/**
 * The two Meu palettes.
 */
enum class MeuThemeMode(val wireValue: String, val label: String) {
    CREAM("cream", "Cream"),
    FOREST("forest", "Forest");

    companion object {
        fun fromWire(value: String?): MeuThemeMode =
            when {
                // Matching ignores case; null, empty or unknown values fall back to CREAM.
                value.equals("forest", ignoreCase = true) -> FOREST
                else -> CREAM
            }
    }
}
