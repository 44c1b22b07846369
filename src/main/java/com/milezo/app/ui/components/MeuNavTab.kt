/*
 * Binds each navigation tab to a display label and a drawable icon resource.
 */
package com.milezo.app.ui.components

import com.milezo.app.R

/**
 * Labels are fixed English strings, not string resources.
 */
enum class MeuNavTab(val label: String, val iconRes: Int) {
  TODAY("Today", R.drawable.ic_meu_home),
  PEOPLE("People", R.drawable.ic_meu_people),
  CARD("Card", R.drawable.ic_meu_scan),
  VAULT("Vault", R.drawable.ic_meu_document),
  ASSISTANT("Assistant", R.drawable.ic_meu_seal)
}
