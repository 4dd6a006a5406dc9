/*
 * Gson-mapped attendance record for a date; keys missing from the JSON leave recorded false and
 * data an empty map.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class AttendanceStatus(
    @SerializedName("date") val date: String? = null,
    @SerializedName("recorded") val recorded: Boolean = false,
    @SerializedName("data") val data: Map<String, String> = emptyMap()
)
