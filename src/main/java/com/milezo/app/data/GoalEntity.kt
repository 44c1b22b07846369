/*
 * Goal record with current and target values.
 */
package com.milezo.app.data

data class GoalEntity(
    val id: String,
    val title: String,
    val category: String,
    val currentValue: Double,
    val targetValue: Double,
    val unit: String,
    val streakDays: Int = 0,
    val updatedAtMs: Long = System.currentTimeMillis()
) {
    /**
     * Clamped ratio: a target of zero or below gives 0; e.g. 3/4 gives 0.75, 5/4 gives 1.
     */
    val progressFraction: Float
        get() = if (targetValue <= 0.0) 0f else (currentValue / targetValue).toFloat().coerceIn(0f, 1f)
}
