package com.milezo.app.ui.components

/** Background tints for the pack tile. */
enum class MeuPackTileTone { SURFACE, BRAND, GOLD, SUNKEN, LEAF, AMBER, CLAY, LAKE }
