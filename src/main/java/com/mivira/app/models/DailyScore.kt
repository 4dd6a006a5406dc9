package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Score data for a single student.
 */
data class DailyScore(
    @SerializedName(value = "studentId", alternate = ["student_id"])
    val studentId: Long = 0,
    @SerializedName("reading")
    val reading: Double? = null,
    @SerializedName("listening")
    val listening: Double? = null,
    @SerializedName("writing")
    val writing: Double? = null,
    @SerializedName("speaking")
    val speaking: Double? = null,
    @SerializedName("date")
    val date: String? = null
) {
    /**
     * Checks if all four skills have been scored.
     */
    val isComplete: Boolean
        get() = reading != null && listening != null && writing != null && speaking != null

    /**
     * Calculates the total score from all four skills.
     */
    val total: Double
        get() = (reading ?: 0.0) + (listening ?: 0.0) + (writing ?: 0.0) + (speaking ?: 0.0)
}
