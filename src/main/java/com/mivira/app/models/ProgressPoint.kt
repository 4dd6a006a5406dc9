package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * A student's score for a specific term
 */
data class ProgressPoint(
    @SerializedName("term")
    val term: String,

    @SerializedName("year")
    val year: String? = null,

    @SerializedName("score")
    val score: Int,

    @SerializedName("teacher")
    val teacher: String? = null,

    // Individual score breakdown
    @SerializedName(value = "classParticipation", alternate = ["class_participation"])
    val classParticipation: Int? = 0,

    @SerializedName(value = "midtermExam", alternate = ["midterm_exam"])
    val midtermExam: Int? = 0,

    @SerializedName(value = "finalExam", alternate = ["final_exam"])
    val finalExam: Int? = 0,

    @SerializedName("oral")
    val oral: Int? = 0
)
