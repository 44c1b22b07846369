/*
 * Dispatches hint codes with their payloads: it enables and logs fitness data, hands off a
 * message, or opens the people tab or a named vault section, and it ignores other hints.
 */
package com.milezo.app.ui.screens

import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuNavTab

internal class AssistantScreenHintHandler(
    private val onHandOffMessage: (String, String) -> Unit,
    private val onNavigateTab: (MeuNavTab) -> Unit,
    private val onOpenVaultSection: (Int) -> Unit,
    private val repository: MeuRepository
) : (String, String) -> Unit {
    override fun invoke(hint: String, payload: String) {
        when (hint) {
            "ENABLE_FITNESS" -> {
                repository.setModulePermission("fitness", true)
                repository.toggleModule("fitness", true)
                // Payload format: first|amount|third
                val parts = payload.split('|')
                // Only a payload of exactly three parts with a numeric middle part is logged. For
                // example, "walk|2.5|km" logs ("walk", 2.5, "km") and posts "...logged 2.5 km
                // privately." Otherwise the module stays enabled, but nothing is logged or posted.
                if (parts.size == 3) {
                    val amount = parts[1].toDoubleOrNull()
                    if (amount != null) {
                        repository.addFitnessLog(parts[0], amount, parts[2])
                        repository.appendChatMessage(
                            false,
                            "Movement tracker enabled and logged " + parts[1] + " " + parts[2] + " privately."
                        )
                    }
                }
            }
            "SEND_INTENT" -> onHandOffMessage("your contact", payload)
            "OPEN_PEOPLE" -> onNavigateTab(MeuNavTab.PEOPLE)
            "OPEN_VAULT" -> {
                // Unknown or empty names fall back to section 0: "goals" gives 2, and "notes"
                // gives 0.
                val section = when (payload) {
                    "reminders" -> 1
                    "goals" -> 2
                    "modules" -> 3
                    else -> 0
                }
                onOpenVaultSection(section)
            }
            else -> {}
        }
    }
}
