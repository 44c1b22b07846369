/*
 * One numeric fitness reading; createdAtMs defaults to construction time.
 */
package com.milezo.app.data

data class FitnessLogEntity(
    val id: String,
    val metric: String,
    val value: Double,
    val unit: String,
    val dateIso: String,
    val createdAtMs: Long = System.currentTimeMillis()
)
