/*
 * Holds one student of a class as Gson reads it, where studentId defaults to 0 and the names stay
 * null when no listed key is present.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class ClassStudent(
    @SerializedName(value = "studentId", alternate = ["student_id", "id", "ID"])
    val studentId: Long = 0,
    @SerializedName(value = "displayName", alternate = ["display_name", "name", "title"])
    val displayName: String? = null,
    @SerializedName(value = "englishName", alternate = ["english_name"])
    val englishName: String? = null
)
