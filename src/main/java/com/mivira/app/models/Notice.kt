package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Notice model; every field is optional so partially filled payloads still parse.
 */
data class Notice(
    @SerializedName(value = "id", alternate = ["ID", "notice_id"])
    val id: Long = 0,

    @SerializedName(value = "title", alternate = ["post_title"])
    val title: String? = null,

    @SerializedName(value = "content", alternate = ["post_content", "text", "message"])
    val content: String? = null,

    @SerializedName(value = "date", alternate = ["post_date", "created_at"])
    val date: String? = null,

    @SerializedName(value = "role", alternate = ["user_role", "target_role"])
    val role: String? = null,

    @SerializedName(value = "class_names", alternate = ["classNames", "classes_title"])
    val classNames: String? = null,

    @SerializedName("target_classes")
    val targetClasses: List<Long>? = null
)
