/*
 * Gives each button size a fixed height and horizontal padding, both growing from SM to LG.
 */
package com.milezo.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Canonical button sizes. */
enum class MeuButtonSize(val height: Dp, val horizontalPad: Dp) {
  SM(36.dp, 12.dp),
  MD(44.dp, 16.dp),
  LG(50.dp, 20.dp)
}
