/*
 * Gson-mapped daily skill scores for one class, with a total derived across four skills.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class MyDailyScore(
    @SerializedName(value = "classId", alternate = ["class_id", "id"]) val classId: Long = 0,
    @SerializedName(value = "classTitle", alternate = ["class_title", "title"]) val classTitle: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("reading") val reading: Double? = null,
    @SerializedName("listening") val listening: Double? = null,
    @SerializedName("writing") val writing: Double? = null,
    @SerializedName("speaking") val speaking: Double? = null,
) {
    /**
     * Sums the four scores and treats null as 0.0; for example, reading 7.5 and speaking 8.0 with
     * the others null gives 15.5.
     */
    val total: Double
        get() = (reading ?: 0.0) + (listening ?: 0.0) + (writing ?: 0.0) + (speaking ?: 0.0)
}
