/*
 * One attendance record; date and status stay unparsed, nullable strings.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class MyAttendance(
    @SerializedName("date") val date: String? = null,
    @SerializedName("status") val status: String? = null
)
