/*
 * Gson-mapped report card for one student's term that accepts camelCase, snake_case and other
 * alternate JSON keys for each field. Gson reads any listed name but writes only the first, and if
 * a payload carries several aliases of one field, the last one wins.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class FullReportCard(
    @SerializedName(value = "studentName", alternate = ["student_name", "english_name", "student_english_name"])
    val studentName: String? = null,
    @SerializedName(value = "level", alternate = ["class_level", "level_name"])
    val level: String? = null,
    @SerializedName(value = "year", alternate = ["class_year"])
    val year: String? = null,
    @SerializedName(value = "term", alternate = ["class_term"])
    val term: String? = null,
    @SerializedName(value = "teacherName", alternate = ["teacher_name", "teacher_english_name", "teacher"])
    val teacherName: String? = null,
    @SerializedName(value = "grades", alternate = ["grade_list", "scores"])
    val grades: Map<String, Int>? = emptyMap(),
    @SerializedName(value = "qualitativeGrades", alternate = ["qualitative_grades", "qualitative", "skills"])
    val qualitativeGrades: Map<String, String>? = emptyMap(),
    @SerializedName(value = "teacherComment", alternate = ["teacher_comment", "comment"])
    val teacherComment: String? = null,
    @SerializedName(value = "totalScore", alternate = ["total_score", "total"])
    val totalScore: Int? = 0,
    @SerializedName(value = "status", alternate = ["term_status"])
    val status: String? = null,
    @SerializedName(value = "statusColor", alternate = ["status_color", "color"])
    val statusColor: String? = null,
    @SerializedName(value = "isTopStudent", alternate = ["is_top_student", "top_student", "topStudent"])
    val isTopStudent: Boolean? = false
)
