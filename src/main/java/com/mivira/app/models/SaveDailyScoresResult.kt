package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Result returned when saving daily scores
 * Contains the number of saved records and the ids that were skipped
 */
data class SaveDailyScoresResult(
    @SerializedName(value = "saved", alternate = ["saved_count", "count"])
    val saved: Int = 0,

    @SerializedName(value = "skipped", alternate = ["skipped_ids", "locked"])
    val skipped: List<Long> = emptyList()
)
