/*
 * Exact alarm scheduling contract with an inexact fallback when exact isn't permitted.
 */
package com.milezo.app.adapters

interface AlarmBackend {
    fun canScheduleExact(): Boolean
    fun scheduleExact(triggerAtMs: Long)
    fun scheduleInexactFallback(triggerAtMs: Long)
}
