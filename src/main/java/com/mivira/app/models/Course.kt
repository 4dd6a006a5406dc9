/*
 * Describes a class's schedule and meeting links as Gson maps them from JSON, accepting camelCase,
 * snake_case and other alternate key names for each field.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only classId has a non-null default (0), and days, times and year stay as raw strings. If
 * several alternate names appear in one object, Gson keeps the last one read, so with both
 * online_link and join_url the later key wins.
 */
data class Course(
    @SerializedName(value = "classId", alternate = ["class_id", "id"])
    val classId: Long = 0,
    @SerializedName(value = "title", alternate = ["class_title", "name"])
    val title: String? = null,
    @SerializedName(value = "days", alternate = ["class_days"])
    val days: String? = null,
    @SerializedName(value = "startTime", alternate = ["start_time"])
    val startTime: String? = null,
    @SerializedName(value = "endTime", alternate = ["end_time"])
    val endTime: String? = null,
    @SerializedName(value = "term", alternate = ["class_term"])
    val term: String? = null,
    @SerializedName(value = "year", alternate = ["class_year"])
    val year: String? = null,
    @SerializedName(value = "status", alternate = ["class_status"])
    val status: String? = null,
    @SerializedName(value = "onlineLink", alternate = [
        "online_link", "online_url",
        "meeting_link", "meeting_url",
        "join_url", "join_link",
        "class_link", "class_url",
        "live_link", "live_url",
        "skyroom_link", "adobe_link", "vc_link", "webinar_link"
    ])
    val onlineLink: String? = null,
    @SerializedName(value = "teacherOnlineLink", alternate = [
        "teacher_online_link", "class_link_teacher",
        "teacher_link", "teacher_join_url",
        "host_link", "moderator_link"
    ])
    val teacherOnlineLink: String? = null
)
