/*
 * Implements AlarmBackend on the platform AlarmManager, building the PendingIntent from each
 * trigger time and handing the inexact path to an injected function. Callers check
 * canScheduleExact before scheduleExact, since on Android 12+ setting an exact alarm without the
 * permission throws SecurityException.
 */
package com.milezo.app.adapters

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

class AndroidAlarmBackend(
    private val alarmManager: AlarmManager,
    private val pendingIntentFactory: (Long) -> PendingIntent,
    private val workManagerFallback: (Long) -> Unit
) : AlarmBackend {

    override fun canScheduleExact(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else true
    }

    override fun scheduleExact(triggerAtMs: Long) {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMs,
            pendingIntentFactory(triggerAtMs)
        )
    }

    override fun scheduleInexactFallback(triggerAtMs: Long) {
        workManagerFallback(triggerAtMs)
    }
}
