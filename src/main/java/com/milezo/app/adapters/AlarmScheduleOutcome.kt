/*
 * Records whether an alarm was set exactly or through the inexact fallback.
 */
package com.milezo.app.adapters

enum class AlarmScheduleOutcome {
    SCHEDULED_EXACT,
    FALLBACK_INEXACT_WORKMANAGER
}
