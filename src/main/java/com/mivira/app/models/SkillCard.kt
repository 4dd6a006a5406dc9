package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Student skill card with a level, a message and advice. Every field has a default, so Gson
 * builds it through the no-argument constructor and a missing key keeps its default.
 */
data class SkillCard(
    @SerializedName("name")
    val name: String = "",

    @SerializedName("level")
    val level: String = "",

    @SerializedName("message")
    val message: String = "",

    @SerializedName("advice")
    val advice: List<String> = emptyList()
)
