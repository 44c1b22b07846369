/*
 * Schedules a reminder through AlarmBackend, using an exact alarm when the backend reports it can
 * and the inexact fallback otherwise.
 */
package com.milezo.app.adapters

/** Reminders prefer exact alarms only when capability/permission allows; otherwise use WorkManager. */
class SafeAlarmScheduler(private val backend: AlarmBackend) {
    fun scheduleReminder(triggerAtMs: Long): AlarmScheduleOutcome = if (backend.canScheduleExact()) {
        try {
            backend.scheduleExact(triggerAtMs)
            AlarmScheduleOutcome.SCHEDULED_EXACT
        } catch (e: SecurityException) {
            backend.scheduleInexactFallback(triggerAtMs)
            AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER
        }
    } else {
        backend.scheduleInexactFallback(triggerAtMs)
        AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER
    }
}
