/*
 * Holds one student's four required skill scores, with no JSON key mappings.
 */
package com.mivira.app.models

data class DailyScoreItem(
    val studentId: Long,
    val reading: Double,
    val listening: Double,
    val writing: Double,
    val speaking: Double
)
