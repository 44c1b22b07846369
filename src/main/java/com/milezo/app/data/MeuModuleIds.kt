/*
 * Fixed string identifiers for the six modules, usable as compile-time constants.
 */
package com.milezo.app.data

object MeuModuleIds {
    const val ASSISTANT_BRIEF = "assistant_brief"
    const val NOTES = "notes"
    const val GOALS = "goals"
    const val EVENTS_QUAKE = "events_quake"
    const val REMINDERS = "reminders"
    const val FITNESS = "fitness"
}
