package com.milezo.app.ui.components

/** Button variants: Primary, Secondary, Ghost, Gold, Danger. */
enum class MeuButtonVariant { PRIMARY, SECONDARY, GHOST, GOLD, DANGER }
