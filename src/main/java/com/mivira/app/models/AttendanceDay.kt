/*
 * Gson-mapped attendance entry of a date string and string-to-string data, both defaulting when
 * absent.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class AttendanceDay(
    @SerializedName("date") val date: String? = null,
    @SerializedName("data") val data: Map<String, String> = emptyMap()
)
