package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Student skill card with a level, a message and advice
 */
data class SkillCard(
    @SerializedName("name")
    val name: String,

    @SerializedName("level")
    val level: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("advice")
    val advice: List<String> = emptyList()
)
