/*
 * Gson-mapped dashboard payload holding chart points and skill cards; missing keys leave empty
 * lists.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class DashboardData(
    @SerializedName(value = "progressChart", alternate = ["progress_chart"])
    val progressChart: List<ProgressPoint> = emptyList(),
    @SerializedName("skills")
    val skills: List<SkillCard> = emptyList()
)
