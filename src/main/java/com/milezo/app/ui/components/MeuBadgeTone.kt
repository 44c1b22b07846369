/*
 * Seven badge tones, declared as plain constants with no attached styling.
 */
package com.milezo.app.ui.components

enum class MeuBadgeTone {
  NEUTRAL,
  VERIFIED_GOLD,
  BRAND,
  SUCCESS,
  WARNING,
  DANGER,
  INFO
}
